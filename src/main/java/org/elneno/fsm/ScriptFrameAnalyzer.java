package org.elneno.fsm;

import java.util.List;
import java.util.Map;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.CodeVisitorSupport;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.ModuleNode;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.TupleExpression;
import org.codehaus.groovy.ast.stmt.CaseStatement;
import org.codehaus.groovy.ast.stmt.SwitchStatement;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.Phases;
import org.elneno.ai.FrameStateMachine;
import org.elneno.testbench.TestBench;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.openedit.CatalogEnabled;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;

/**
 * Bean "frameAnalyzer": reads a frame's state machine from its script (the Groovy source of its
 * framesource, or the JSON framecode that JsonFrame.groovy runs) into a FrameModel, returned as JSON
 * {className, states, actions, edges [{from, to, via, kind}], listeners}.
 * In a script, the string cases of a switch in tick() are states, and those in handleEvent() and
 * handleAsync() are events. Under a case, moveTo("x") or setValue("state", "x") is an edge to state x:
 * from a state via "tick", or from an event (which is no state) via that event. Any other call there,
 * bar getters and setters, is an action of the state; setupListener(frame, "searchtype:operation:dataid")
 * anywhere is a listener.
 */
public class ScriptFrameAnalyzer implements FrameAnalyzer, CatalogEnabled
{
	protected String fieldCatalogId;
	protected ModuleManager fieldModuleManager;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public String analyze(FrameStateMachine inStateMachine)
	{
		ElneNo frame = inStateMachine.getFrame();
		FrameModel model = new FrameModel();
		// The class name is that of the state machine's Java class, not anything named in the
		// script.
		model.className = inStateMachine.getClass().getSimpleName();
		String code = frame.get("framecode");
		// A non-empty framecode wins; the script is read only when framecode is null or empty.
		if (code != null && !code.isEmpty())
		{
			readFramecode(model, (Map) JSONValue.parse(code));
		}
		else
		{
			TestBench bench = (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
			// With application id "app" and framesource "shop", the script is read from
			// "/app/frames/shop.groovy".
			String path = "/" + bench.getApplicationId() + "/frames/" + frame.get("framesource") + ".groovy";
			readScript(model, bench.getPageManager().getPage(path).getContent());
		}
		JSONObject json = new JSONObject();
		json.put("className", model.className);
		json.put("states", model.states);
		json.put("actions", model.actions);
		json.put("edges", model.edges);
		json.put("listeners", model.listeners);
		return json.toJSONString();
	}

	/** The framecode of JsonFrame.groovy: "states" with their "respond" page and "next" state, "events", "listen". */
	protected void readFramecode(FrameModel inModel, Map inCode)
	{
		// A missing or non-object "states" or "events" counts as empty.
		Map<String, Map> states = inCode.get("states") instanceof Map ? (Map) inCode.get("states") : Map.of();
		for (Map.Entry<String, Map> state : states.entrySet())
		{
			inModel.addState(state.getKey());
			if (state.getValue().get("respond") != null)
			{
				inModel.addAction(state.getKey(), "respond:" + state.getValue().get("respond"));
			}
			// A state with no "next" gets no edge; a "next" that is not a string fails the cast.
			addMove(inModel, state.getKey(), (String) state.getValue().get("next"), "tick", "tick");
		}
		Map<String, Map> events = inCode.get("events") instanceof Map ? (Map) inCode.get("events") : Map.of();
		for (Map.Entry<String, Map> event : events.entrySet())
		{
			// An event is the "from" of its edge but is never added as a state.
			addMove(inModel, event.getKey(), (String) event.getValue().get("next"), event.getKey(), "async");
		}
		if (inCode.get("listen") instanceof List)
		{
			((List<String>) inCode.get("listen")).forEach(inModel::addListener);
		}
	}

	protected void readScript(FrameModel inModel, String inSource)
	{
		CompilationUnit unit = new CompilationUnit();
		unit.addSource("machine.groovy", inSource);
		try
		{
			// Compiling only to the CONVERSION phase yields the syntax tree without resolving
			// classes, so imports the script needs at run time do not fail the read.
			unit.compile(Phases.CONVERSION);
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not read the frame script", ex);
		}
		for (ModuleNode module : unit.getAST().getModules())
		{
			for (ClassNode type : module.getClasses())
			{
				for (MethodNode method : type.getMethods())
				{
					String name = method.getName();
					// Other methods get a null kind: their cases add no states, edges or actions,
					// but setupListener calls in them still count.
					String kind = "tick".equals(name) ? "tick" : "handleEvent".equals(name) ? "event" : "handleAsync".equals(name) ? "async" : null;
					if (method.getCode() != null)
					{
						// Abstract methods have no code.
						method.getCode().visit(new CaseReader(inModel, kind));
					}
				}
			}
		}
	}

	protected static void addMove(FrameModel inModel, String inFrom, String inTo, String inVia, String inKind)
	{
		if (inTo != null)
		{
			inModel.addState(inTo);
			inModel.addEdge(inFrom, inTo, inVia, inKind);
		}
	}

	protected static String text(Expression inExpression)
	{
		// Only string literals count, so moveTo(next) with a variable or a GString records no
		// edge.
		return inExpression instanceof ConstantExpression && ((ConstantExpression) inExpression).getValue() instanceof String ? (String) ((ConstantExpression) inExpression).getValue() : null;
	}

	/** Walks one method: tracks the case it is under, and notes the states, moves, actions and listeners. */
	protected static class CaseReader extends CodeVisitorSupport
	{
		protected FrameModel fieldModel;
		protected String fieldKind;
		protected String fieldCase;

		public CaseReader(FrameModel inModel, String inKind)
		{
			fieldModel = inModel;
			fieldKind = inKind;
		}

		public void visitSwitch(SwitchStatement inSwitch)
		{
			// The switch expression is visited too, so a call inside it is seen outside any case.
			inSwitch.getExpression().visit(this);
			for (CaseStatement one : inSwitch.getCaseStatements())
			{
				String label = text(one.getExpression());
				if (fieldKind != null && label != null)
				{
					if ("tick".equals(fieldKind))
					{
						fieldModel.addState(label);
					}
					// The enclosing case is saved and restored, so after a nested switch, calls
					// belong to the outer case again.
					String outer = fieldCase;
					fieldCase = label;
					one.getCode().visit(this);
					fieldCase = outer;
				}
				else
				{
					one.getCode().visit(this);
				}
			}
			inSwitch.getDefaultStatement().visit(this);
		}

		public void visitMethodCallExpression(MethodCallExpression inCall)
		{
			String name = inCall.getMethodAsString();
			// Arguments in any other form count as none.
			List<Expression> args = inCall.getArguments() instanceof TupleExpression ? ((TupleExpression) inCall.getArguments()).getExpressions() : List.of();
			String first = args.isEmpty() ? null : text(args.get(0));
			// setupListener counts only with exactly two arguments and a string literal second, in
			// any method and outside cases too.
			if ("setupListener".equals(name) && args.size() == 2 && text(args.get(1)) != null)
			{
				fieldModel.addListener(text(args.get(1)));
			}
			else if (fieldCase != null && name != null)
			{
				// In tick the edge is labelled "tick"; in the event handlers it is labelled by the
				// case, that is, the event name.
				String via = "tick".equals(fieldKind) ? "tick" : fieldCase;
				if ("moveTo".equals(name) && first != null)
				{
					addMove(fieldModel, fieldCase, first, via, fieldKind);
				}
				else if ("setValue".equals(name) && "state".equals(first) && args.size() == 2 && text(args.get(1)) != null)
				{
					addMove(fieldModel, fieldCase, text(args.get(1)), via, fieldKind);
				}
				else if ("tick".equals(fieldKind) && !name.matches("(get|set|put|is)([A-Z].*)?|moveTo"))
				{
					// respond("welcome") becomes the action "respond:welcome".
					fieldModel.addAction(fieldCase, first == null ? name : name + ":" + first);
				}
			}
			// The call's receiver and arguments are visited as well, so calls nested in arguments
			// are noted too.
			super.visitMethodCallExpression(inCall);
		}
	}
}
