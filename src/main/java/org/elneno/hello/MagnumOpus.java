package org.elneno.hello;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * An intentionally ornate greeting.
 * <p>
 * Prints the ElneNo name in a banner, the number of whole days since
 * 2003-01-01, and a small poem.
 */
public class MagnumOpus
	{
	public static void main( String[] args )
		{
		String name = "T H O U G H T F R A M E";
		banner( name );

		// whole days since 2003-01-01
		long days = ChronoUnit.DAYS.between( LocalDate.of( 2003, 1, 1 ), LocalDate.now() );

		System.out.println();
		System.out.println( "A server-rendered webapp from 2003 - " + days + " days ago -" );
		System.out.println( "just greeted you through the IDE it is running inside." );

		verse();

		System.out.println();
		System.out.println( "No grep was harmed in the making of this program." );
		}

	/**
	 * Prints the text framed between two bars of equal width.
	 */
	static void banner( String text )
		{
		// Four extra stars cover the "* " and " *" around the text. The 23-character name gives a
		// 27-star bar.
		String bar = "*".repeat( text.length() + 4 );
		System.out.println( bar );
		System.out.println( "* " + text + " *" );
		System.out.println( bar );
		}

	static void verse()
		{
		System.out.println();
		System.out.println( "   frames sit in states, waiting..." );
		System.out.println( "   an event arrives, a worker wakes," );
		System.out.println( "   one step. then sleeping again." );
		}
	}
