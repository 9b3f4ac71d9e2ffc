/*
 * Turns an XML element tree into a boolean expression and evaluates it. The tree may be read from
 * a dom4j Element, set by hand as one value or a flat operator list, or built from a token list
 * through RPNtransform, which emits the same element form that parseExpression reads.
 * parseExpression fills one of three roots: a single enumValue, a single Comparison, or a tree of
 * subExpression nodes whose operands are value strings, Comparisons or nested subExpressions.
 * evaluateExpression walks that root, calling the subclass hooks evaluateEnumValue for values and
 * evaluateProperty for comparison properties, so the hooks' state must be in place before
 * evaluation.
 */
package com.norbevia.xts.capability;

import com.norbevia.xts.XTSEnvironment;
import com.norbevia.xts.logging.IXTSDebugLog;
import com.norbevia.xts.logging.XTSDebugManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Subclasses decide what a value or property means; this class only builds and walks the tree, and
 * never changes it during evaluation.
 */
public abstract class Expression {

	// Operator constants
	public static final String OP_AND = "and";
	public static final String OP_NOT = "not";
	public static final String OP_OR = "or";
	/**
	 * Single-char codes kept in subExpression.operator; 'U' is stored for any other name and
	 * matches no case in evaluateSubExpression, so such a node evaluates to false.
	 */
	private static final char OP_SYMBOL_AND = '&';
	private static final char OP_SYMBOL_NOT = '!';
	private static final char OP_SYMBOL_OR = '|';
	private static final char OP_SYMBOL_UNKNOWN = 'U';

	// Comparison Operators
	public static final String OP_EQ = "eq";
	public static final String OP_NEQ = "neq";
	public static final String OP_LEQ = "leq";
	public static final String OP_GEQ = "geq";
	public static final String OP_LT = "lt";
	public static final String OP_GT = "gt";

	/**
	 * Letters stand in for the two-character comparisons so that each operator fits one char
	 * switch case.
	 */
	private static final char OP_SYMBOL_EQ = '=';
	private static final char OP_SYMBOL_NEQ = 'N';
	private static final char OP_SYMBOL_LEQ = 'L';
	private static final char OP_SYMBOL_GEQ = 'G';
	private static final char OP_SYMBOL_LT = '<';
	private static final char OP_SYMBOL_GT = '>';

	// Operand Name constants
	private static final String OPND_ENUMVALUE = "enumValue";

	// Replacement XML-"language" Expression
	private String enumValue = null;
	/**
	 * At most one root is consulted by evaluateExpression, in the order enumValue, comparison,
	 * exprHead.
	 */
	private Comparison comparison = null;
	private subExpression exprHead = null;
	/**
	 * Read only to label the debug log messages.
	 */
	private String parentExprName = null;

	// XTS
	private XTSEnvironment env = null;

	/**
	 * constructor
	 * 
	 * @param parentExprRoot
	 *            The Element Class that represents the root of an expression
	 */
	public Expression(XTSEnvironment env, Element parentExprRoot) {
		// env is assigned before parsing because parse errors are logged with it.
		this.env = env;
		startParse(parentExprRoot);
	}

	/**
	 * A non-null enumVal takes precedence; otherwise a flat node is built whose operands are all
	 * plain values. Fields already set by the constructor are not cleared, and a null opName or
	 * list leaves the expression unchanged.
	 */
	public void setExpressionManually(String enumVal, String opName,
			String[] enumValsList) {
		parentExprName = "manual Expression";
		if (enumVal != null) {
			this.enumValue = enumVal;
		} else if (opName != null && enumValsList != null) {
			exprHead = new subExpression();
			exprHead.setOperator(opName);

			for (int i = 0; i < enumValsList.length; i++)
				exprHead.addOperand(enumValsList[i]);
		}
	}

	public void setExpressionManually(String rpnExpr) {
		if (rpnExpr != null) {
			// Commas and whitespace both separate capabilities, so "a, b" and "a b" give the same
			// tokens.
			StringTokenizer tokens = new StringTokenizer(rpnExpr, ", \t\n\r\f");
			StringBuilder rpnExprBuilder = new StringBuilder("");
			
			if(tokens.countTokens() > 0) {		
				int operands = 0;
				while(tokens.hasMoreTokens()) {
					rpnExprBuilder.append(tokens.nextToken().trim()).append(" ");
					
					// Example: tokens a, b, c give "a b  and c  and ", which RPNtransform reads as
					// and(c, and(b, a)); a single token a gives "a ", which parses to the plain
					// enumValue root.
					if(++operands >= 2) { // after each operand from the 2nd on,
					                      // add an 'and' operator joining it to the previous result
						rpnExprBuilder.append(" and ");
					}
				}															
			}
			// A token spelled and, or or not is read as an operator, so input such as "and" alone
			// makes transform throw a RuntimeException that is not caught here. No tokens gives an
			// empty root and leaves the expression empty.
			RPNtransform t = new RPNtransform(); // transform to XML-"language" Expression
			startParse(t.transform("manual-RPN-Expression", rpnExprBuilder.toString()));
		}		
	}
	
	/**
	 * takes the root Element of a Expression and starts parsing the exporession
	 * 
	 * @param parentExprRoot
	 *            The Element Class that represents the root of expression
	 */
	private void startParse(Element parentExprRoot) {
		// With a null root, all three roots stay null and evaluateExpression returns true.
		if (parentExprRoot == null)
			return;
		parentExprName = parentExprRoot.getName();
		parseExpression(parentExprRoot, null);
	}

	/**
	 * Main parsing function. Recursive function to create the expression tree.
	 * Also fills in the property and enumValues information also.
	 * 
	 * @param exprRoot
	 *            The root Element for the expression
	 * @param subExp
	 *            The parent Expression
	 */
	private void parseExpression(Element exprRoot, subExpression subExp) {

		// iterate over all operands
		try {
			// Text, comment and other non-element nodes between children are skipped.
			int size = exprRoot.nodeCount();
			for (int i = 0; i < size; i++) {
				Node node = exprRoot.node(i);
				if (!(node instanceof Element))
					continue;

				Element elem = (Element) node;
				String name = elem.getName();
				if (name.equals(OP_AND) || name.equals(OP_OR)
						|| name.equals(OP_NOT)) {
					subExpression nestedExp = new subExpression();
					nestedExp.setOperator(name);
					// The first operator element becomes the head, and subExp is switched to it so
					// that later elements at this level are added as its operands.
					if (exprHead == null) {
						exprHead = nestedExp;
						subExp = nestedExp;
						parseExpression(elem, nestedExp);
					} else {
						subExp.addOperand(nestedExp);
						parseExpression(elem, nestedExp);
					}
				} else if (name.equals(OPND_ENUMVALUE)) {
					// A bare value becomes the root only while no operator has been seen; a later
					// bare value replaces an earlier one.
					if (exprHead == null)
						enumValue = elem.getTextTrim();
					else
						subExp.addOperand(elem.getTextTrim());
				} else if (name.equals(OP_EQ) || name.equals(OP_NEQ)
						|| name.equals(OP_LEQ) || name.equals(OP_GEQ)
						|| name.equals(OP_LT) || name.equals(OP_GT)) {
					Comparison curComp = new Comparison();
					curComp.setOperator(name);
					// Comparison reads its own property and literal children, which is why those
					// names are ignored at this level.
					curComp.parseComparison(elem);
					if (exprHead == null)
						comparison = curComp;
					else
						subExp.addOperand(curComp);
				} else if (name.equals("property")
						|| name.equals("string_literal")
						|| name.equals("numeric_literal")
						|| name.equals("date_literal")) {
					// comparison operands outside a comparison are ignored
				} else {
					// Unknown element names are logged and skipped; parsing continues with the
					// next sibling.
					IXTSDebugLog logger = XTSDebugManager.getInstance().getLogger();
					if( logger != null )
						logger.log(env, "", "requiredCapabilities" , "Expression parse exception5  - " + parentExprName);
				}

			}
		} catch (Exception e) {
			// An exception stops the remaining siblings at this level only; whatever tree was
			// built so far is kept.
			IXTSDebugLog logger = XTSDebugManager.getInstance().getLogger();
			if( logger != null )
				logger.log(env, "", "requiredCapabilities" ,"Expression parse exception5  - " + parentExprName);
		}
	}

	/**
	 * evaluates the expression based on if the enumValues/proeprties are TRUE
	 * or FALSE
	 * 
	 * @return boolean value of expression
	 */
	public boolean evaluateExpression() {
		// An expression with no root evaluates to true.
		boolean answer = true;

		if (enumValue != null) {
			answer = evaluateEnumValue(enumValue);
		} else if (comparison != null) {
			answer = comparison.evaluate();
		} else if (exprHead != null) {
			answer = evaluateSubExpression(exprHead);
		}

		return answer;
	}

	// ------------------------------------------------------------------------------
	// OVERLOADABLE METHODS

	protected abstract boolean evaluateEnumValue(String value);

	protected abstract String evaluateProperty(String value);

	// ------------------------------------------------------------------------------

	private boolean evaluateSubExpression(subExpression subExp) {
		// A node with no operands evaluates to false.
		boolean answer = false;

		if (subExp != null) {
			boolean subAnswer;
			char op = subExp.getOperator();
			boolean firstLoop = true;

			for (Iterator it = subExp.getOperands().iterator(); it.hasNext();) {
				Object operand = it.next();

				if (operand instanceof String) {
					subAnswer = evaluateEnumValue((String) operand);
				} else if (operand instanceof Comparison) {
					subAnswer = ((Comparison) operand).evaluate();
				} else if (operand instanceof subExpression) {
					subAnswer = evaluateSubExpression((subExpression) operand);
				} else {
					IXTSDebugLog logger = XTSDebugManager.getInstance().getLogger();
					if( logger != null )
						logger.log(env, "", "requiredCapabilities" , "Expression parse exception5  - " + parentExprName);
					return false;
				}
				// For and, the first operand seeds the answer and evaluation returns at the first
				// false; for or, it returns at the first true. Example: and over values x (true)
				// and y (false) gives true, then false, and returns false.
				switch (op) {
				case OP_SYMBOL_AND:
					if (firstLoop) {
						answer = subAnswer;
						firstLoop = false;
					} else {
						answer = answer && subAnswer;
					}
					if (!answer)
						return answer; // short circuiting
					break;
				case OP_SYMBOL_OR:
					if (firstLoop) {
						answer = subAnswer;
						firstLoop = false;
					} else {
						answer = answer || subAnswer;
					}
					if (answer)
						return answer; // short circuiting
					break;
				// Each operand overwrites the answer, so a not node with several operands returns
				// the negation of its last one.
				case OP_SYMBOL_NOT:
					answer = !subAnswer;
					break;
				}
			}
		}

		return answer;
	}

	// ------------------------------------------------------------------------------

	private class subExpression {
		private char operator;

		/**
		 * Holds value Strings, Comparisons and subExpressions in document order; evaluation
		 * dispatches on the runtime type of each.
		 */
		private List operands = new ArrayList();

		/**
		 * default constructor
		 */
		public subExpression() {
		}

		public void setOperator(String opName) {

			if (opName.equals(OP_AND))
				operator = OP_SYMBOL_AND;
			else if (opName.equals(OP_NOT))
				operator = OP_SYMBOL_NOT;
			else if (opName.equals(OP_OR))
				operator = OP_SYMBOL_OR;
			else
				operator = OP_SYMBOL_UNKNOWN;
		}

		public char getOperator() {
			return operator;
		}

		public void addOperand(String operand) {
			operands.add(operand);
		}

		public void addOperand(subExpression subExpr) {
			operands.add(subExpr);
		}

		public void addOperand(Comparison comparison) {
			operands.add(comparison);
		}

		public List getOperands() {
			return operands;
		}

	}

	// ------------------------------------------------------------------------------

	private class Literal {

		/**
		 * -1 is only the field default; Comparison always passes one of its LITERAL_ codes.
		 */
		int type = -1;

		String value = null;

		public Literal(int type, String value) {
			this.type = type;
			this.value = value;
		}

		public int getType() {
			return type;
		}

		public String getValue() {
			return value;
		}

	}

	// ------------------------------------------------------------------------------

	private class Comparison {

		private char operator;
		private List operands;
		private final int LITERAL_STRING = 0;
		private final int LITERAL_INT = 1;
		private final int LITERAL_DATE = 2;
		/**
		 * Decides for the whole comparison whether operands are compared as text or as integers;
		 * string is used when no literal is present.
		 */
		int compareType = LITERAL_STRING; // default type

		public Comparison() {
			operands = new ArrayList(2);
		}

		public void setOperator(String opName) {

			if (opName.equals(OP_EQ))
				operator = OP_SYMBOL_EQ;
			else if (opName.equals(OP_NEQ))
				operator = OP_SYMBOL_NEQ;
			else if (opName.equals(OP_GEQ))
				operator = OP_SYMBOL_GEQ;
			else if (opName.equals(OP_LEQ))
				operator = OP_SYMBOL_LEQ;
			else if (opName.equals(OP_GT))
				operator = OP_SYMBOL_GT;
			else if (opName.equals(OP_LT))
				operator = OP_SYMBOL_LT;
			else
				operator = OP_SYMBOL_UNKNOWN;
		}

		public char getOperator() {
			return operator;
		}

		public void addOperand(String property) {
			operands.add(property);
		}

		public void addOperand(Literal literal) {
			operands.add(literal);
		}

		public List getOperands() {
			return operands;
		}

		/**
		 * Properties are stored as plain Strings and literals as Literal objects, in document
		 * order, so evaluate sees them as first and second operands in that order.
		 */
		public void parseComparison(Element comparisonRoot) {

			try {
				int size = comparisonRoot.nodeCount();
				for (int i = 0; i < size; i++) {
					Node node = comparisonRoot.node(i);
					if (!(node instanceof Element))
						continue;

					Element elem = (Element) node;
					String name = elem.getName();
					if (name.equals("property")) {
						addOperand(elem.getTextTrim());
					} else if (name.equals("string_literal")) {
						Literal literal = new Literal(LITERAL_STRING, elem
								.getTextTrim());
						addOperand(literal);
						// Each literal overwrites compareType, so the last literal seen sets the
						// mode.
						compareType = LITERAL_STRING;
					} else if (name.equals("numeric_literal")) {
						Literal literal = new Literal(LITERAL_INT, elem
								.getTextTrim());
						addOperand(literal);
						compareType = LITERAL_INT;
					} else if (name.equals("date_literal")) {
						Literal literal = new Literal(LITERAL_DATE, elem
								.getTextTrim());
						addOperand(literal);
						compareType = LITERAL_DATE;
					} else {
						IXTSDebugLog logger = XTSDebugManager.getInstance().getLogger();
						if( logger != null )
							logger.log(env, "", "requiredCapabilities" , "Expression parse exception5  - " + parentExprName);
					}
				}
			} catch (Exception e) {
				IXTSDebugLog logger = XTSDebugManager.getInstance().getLogger();
				if( logger != null )
					logger.log(env, "", "requiredCapabilities" , "Expression parse exception5  - " + parentExprName);
			}
		}

		/**
		 * Properties are resolved through the subclass hook and literals return their trimmed
		 * text; any other object gives "".
		 */
		private String evaluateOperand(Object operand) {
			String operandValue = "";

			if (operand instanceof String) {
				operandValue = evaluateProperty((String) operand);
			} else if (operand instanceof Literal) {
				operandValue = ((Literal) operand).getValue();
			}

			return operandValue;
		}

		public boolean evaluate() {
			boolean answer = false;

			try {
				// Exactly two operands are required; any other count gives false without calling
				// the hooks.
				if (operands.size() != 2)
					return answer;

				Object firstOperand = operands.get(0);
				Object secondOperand = operands.get(1);
				String firstString = evaluateOperand(firstOperand);
				String secondString = evaluateOperand(secondOperand);

				// Error checking
				if (firstString == null || secondString == null) {
					// A null from evaluateProperty makes the comparison pass rather than fail.
					answer = true;
					return answer;
				}

				// String literal or date literal(in ISO format)
				if ((compareType == LITERAL_STRING)
						|| (compareType == LITERAL_DATE)) {

					// dates are compared as strings
					int stCmp = firstString.compareTo(secondString);

					// Text comparison is lexicographic: "10" lt "9" is true here, while in integer
					// mode 10 lt 9 is false.
					switch (operator) {
					case OP_SYMBOL_EQ:
						answer = (stCmp == 0);
						break;
					case OP_SYMBOL_NEQ:
						answer = (stCmp != 0);
						break;
					case OP_SYMBOL_GEQ:
						answer = (stCmp >= 0);
						break;
					case OP_SYMBOL_LEQ:
						answer = (stCmp <= 0);
						break;
					case OP_SYMBOL_GT:
						answer = (stCmp > 0);
						break;
					case OP_SYMBOL_LT:
						answer = (stCmp < 0);
						break;
					}

				} else { // Integer number literal

					// A value that is not an int, such as the "" that RequiredCapabilities returns
					// for every property, throws here; the catch logs it and the comparison yields
					// false.
					int firstInt = Integer.parseInt(firstString);
					int secondInt = Integer.parseInt(secondString);

					switch (operator) {
					case OP_SYMBOL_EQ:
						answer = firstInt == secondInt;
						break;
					case OP_SYMBOL_NEQ:
						answer = firstInt != secondInt;
						break;
					case OP_SYMBOL_GEQ:
						answer = firstInt >= secondInt;
						break;
					case OP_SYMBOL_LEQ:
						answer = firstInt <= secondInt;
						break;
					case OP_SYMBOL_GT:
						answer = firstInt > secondInt;
						break;
					case OP_SYMBOL_LT:
						answer = firstInt < secondInt;
						break;
					}

				}
			} catch (Exception e) {
				IXTSDebugLog logger = XTSDebugManager.getInstance().getLogger();
				if( logger != null )
					logger.log(env, "", "requiredCapabilities" , "Expression parse exception5  - " + parentExprName);
			}

			return answer;
		}

	}

	// ------------------------------------------------------------------------------

	private class RPNtransform {

		public static final int OPERAND = 1;
		public static final int OPERATOR = 2;

		/**
		 * Maps each operator token to its arity stored as a String, which transform parses to
		 * decide how many stack entries to pop; any token not in the map is treated as an operand.
		 */
		private Map operator_table;

		public RPNtransform() {
			// define properties of tokens -
			operator_table = new HashMap();
			operator_table.put(OP_AND, "2"); // binary operator (takes in 2
												// operands)
			operator_table.put(OP_OR, "2"); // binary operator
			operator_table.put(OP_NOT, "1"); // unary operator

		}

		private int token_type(String token) {
			return operator_table.get(token) != null ? OPERATOR : OPERAND;

		}

		// transform RPN expression string to XML "Language" Expression
		public Element transform(String rootName, String expr) {

			// parent (root)
			Element root = DocumentHelper.createElement(rootName);

			// Parse expression into operands and operators
			StringTokenizer e = new StringTokenizer(expr);

			// An empty string yields a root with no children, which parses to an empty expression.
			if (!e.hasMoreTokens())
				return root;

			// Create Stack to hold expressions
			Stack s = new Stack();

			// Loop for each operand and operator
			while (e.hasMoreTokens()) {

				String t = e.nextToken();

				switch (token_type(t)) {
				case OPERAND:
					// push operand
					Element o = DocumentHelper.createElement(OPND_ENUMVALUE);
					o.setText(t);
					s.push(o);
					break;

				case OPERATOR:
					// push operator with appropriate number of operands (taken from stack)
					Element exprNode = DocumentHelper.createElement(t);
					// Operands are popped and added in pop order, so "a b and" produces and with
					// children b then a; and and or are commutative, so the result is unchanged.
					int noprnds = Integer.parseInt((String) operator_table.get(t));
					for (int i = 0; i < noprnds; i++) {
						if (s.isEmpty())
							throw new RuntimeException("missing operand(s)");
						Element operand = (Element) s.pop();
						// Ensures the popped element has no parent before it is added under the
						// operator element.
						operand.detach();
						exprNode.add(operand);
					}
					s.push(exprNode);
					break;
				}
			}

			// Only the top of the stack is attached; with input "a b" and no operator, b becomes
			// the root child and a is dropped.
			if (s.isEmpty())
				throw new RuntimeException("missing result");
			root.add((Element) s.pop());

			return root;
		}
	}

}
