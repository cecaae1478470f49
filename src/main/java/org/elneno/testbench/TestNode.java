/*
 * Holds one slot of a test, a question and the response chosen for it, and serves both stored
 * properties and values computed from them through get. Grading compares the response with the
 * question's correct responses, and a response text containing "|" is treated as several selected
 * ids.
 */
package org.elneno.testbench;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.openedit.data.BaseData;
import org.openedit.util.DateStorageUtil;

public class TestNode extends BaseData
{

	protected String fieldType;
	protected Question fieldQuestion;
	protected Response fieldResponse;
	protected String fieldId;
	protected List fieldChildren;
	protected Test fieldTest;
	/**
	 * Set by callers; get does not read it, since its elasped key is computed from timestamps.
	 */
	protected int fieldElapsedSeconds;
	protected int fieldTimeSpentOnQuestion;
	public void setTimeSpentOnQuestion(int inSeconds){
		fieldTimeSpentOnQuestion = inSeconds;
	}
	public int getTimeSpentOnQuestion(){
		return fieldTimeSpentOnQuestion;
	}
	public void setElapsedSeconds(int inSeconds){
		fieldElapsedSeconds = inSeconds;
	}
	public int getElapsedSeconds(){
		return fieldElapsedSeconds;
	}
	public Test getTest()
	{
		return fieldTest;
	}
	public void setTest(Test inTest)
	{
		fieldTest = inTest;
	}
	public String getId()
	{
		return fieldId;
	}
	public void setId(String inId)
	{
		fieldId = inId;
	}
	public List getChildren()
	{
		return fieldChildren;
	}
	public void setChildren(List inChildren)
	{
		fieldChildren = inChildren;
	}
	
	public Question getQuestion()
	{
		return fieldQuestion;
	}
	public void setQuestion(Question inQuestion)
	{
		fieldQuestion = inQuestion;
	}
	public Response getResponse()
	{
		return fieldResponse;
	}
	public void setResponse(Response inResponse)
	{
		fieldResponse = inResponse;
	}
	
	public boolean hasResponse(){
		return getResponse() != null;
	}
	/**
	 * Computed keys are checked before stored properties, so a stored property named correct,
	 * answered, length or wordcount is never returned.
	 */
	public String get(String inId)
	{
		if ( "correct".equals(inId) )
		{
			if (wasUserCorrect())
			{
				return "true";
			}
			else
			{
				return "false";
			}
		}
		else if( "answered".equals(inId) )
		{
			if (getResponse() != null)
			{
				return "true";
			}
			else
			{
				return "false";
			}
		}
		else if( "test".equals(inId) && getTest() != null )
		{
			return getTest().getId();
		}
		// responseid and responsetext are computed only when a response exists; otherwise they
		// fall through to stored properties.
		if (getResponse() != null)
		{
			if ( "responseid".equals(inId) )
			{
				return getResponse().get("responseid");
			}
			else if ( "responsetext".equals(inId))
			{
			    return getResponse().getText();
			}
		}
		if ( "length".equals(inId) )
		{
			if  (getResponse() != null && getResponse().getText() != null){
			    return Integer.toString( getResponse().getText().length() );
			}
			else {
			    return "0";
			}
		}
		else if ( "wordcount".equals(inId) )
		{
			if( getResponse() != null && getResponse().getText() != null ) {
			    // Splits on single whitespace characters, so "a  b" counts 3 and leading
			    // whitespace adds an empty first word.
			    return Integer.toString( getResponse().getText().split("\\s")   .length );
			}
			else
			{
			    return "0";
			}
		}
		else if ( "elasped".equals(inId) ) //Seconds from test start to the last update
		{
			// Needs a test with a start time. Example: a lastupdated 150000 ms after the start
			// gives "150"; if lastupdated cannot be parsed the key falls through to later checks.
			long starttime = getTest().getStartTime().getTime();
			Date responsetime = DateStorageUtil.getStorageUtil().parseFromStorage(get("lastupdated"));
			if( responsetime != null ) {
				long elasped  = (responsetime.getTime() - starttime) / 1000;
				return String.valueOf(elasped);
			}
			
		}
		
		if( getQuestion() != null)
		{
		    if ( "questionid".equals(inId) )
		    {
		        return getQuestion().getId();
		    }
		    else if ( "questiontext".equals(inId))
		    {
		        return getQuestion().getText();
		    }
		}
		// browsertype and email read from the owning test, so a test must be set for these keys.
		if( "browsertype".equals(inId))
		{
			return getTest().get("browsertype");
		}
		else if ( "email".equals(inId ) && getTest().getUser() != null)
		{
			return getTest().getUser().getEmail();
		}		
	    return super.get(inId);
	}
	
	/**
	 * Returns false without a question, true whenever the question defines no correct response
	 * even with no answer, and otherwise false without a response.
	 */
	public boolean wasUserCorrect(){
	    if (getQuestion() == null){
	        return false;
	    }
	    Response correctResponse = getQuestion().getCorrectResponse();
	    if(correctResponse != null){
		    Response userResponse = this.getResponse();
		    if(userResponse != null){
		        String responsevalue = userResponse.getText();
		        // A "|" marks a multiple answer: the selected ids must equal the correct ids
		        // exactly, ignoring order, so a partial selection is wrong.
		        if( responsevalue != null && responsevalue.contains("|") ) 
		        {
		            List values = userResponse.getResponseValues();
		            List correct = getCorrectReponseIds();
		            Collections.sort(values);
		            Collections.sort(correct);
		            if( values.equals( correct ) ) 
		            {
		                return true;
		            }
		            return false;
		        }
		        
		        // A single answer matches by its responseid property if set, else by its text,
		        // against the correct response's id.
		        if( userResponse.get("responseid") != null) 
		        {
			        boolean correct = correctResponse.getId().equals( userResponse.get("responseid") );
			        return correct;
		        }
		        boolean correct = correctResponse.getId().equals( userResponse.getText() );
		        return correct;
		    }
		    return false;
	    }
	    return true;	    
	}

    /**
     * Collects the ids of responses flagged correct, sorted; needs a question.
     */
    public List getCorrectReponseIds()
    {
        ArrayList list = new ArrayList();
        for (Iterator iterator = getQuestion().getResponses().iterator(); iterator.hasNext();)
        {
            Response r = (Response) iterator.next();
            if( r.getBoolean("correct") )
            {
                list.add( r.getId() );
            }
        }
        Collections.sort(list);
        return list ;
    }

	/**
	 * Looks the response up among the question's responses by id; requires the question to be set
	 * first.
	 */
	public void setResponse(String inId)
	{
		setResponse( getQuestion().getResponse(inId) );		
	}

	/**
	 * For a multiple answer, tests whether inResponse's id is among the selected ids; otherwise
	 * compares ids, falling back to the response's responseid property when it has no id.
	 */
	public boolean wasSelected(Response inResponse)
	{
		if( inResponse == null ) {
			return false;
		}
		Response response = getResponse();
		if( response == null )
		{
			return false;
		}
		String responsevalue = response.getText();
		if( responsevalue != null && responsevalue.contains("|") ) 
		{
			List values = response.getResponseValues();
			if( values.contains( inResponse.getId() ) ) 
			{
				return true;
			}
			return false;
		}
		
		String id = inResponse.getId();
		String id2 = response.getId();
		if( id2 == null)
		{
			id2 = response.get("responseid");
		}
		if( id != null && id2 != null) 
		{
			if (id2.equals(id))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	
	
}
