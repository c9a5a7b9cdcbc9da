/*
 * Turns the event stream of the SAXPath parser into a tree of evaluators, using a stack of frames
 * where each frame is a list of finished parts. Operands such as numbers, literals and variable
 * references are pushed onto the current frame, and each binary or unary end event pops its
 * operands and pushes the combined evaluator in their place. Steps, paths, filter expressions and
 * function calls open their own frame, and their end events fold that frame into one object pushed
 * onto the enclosing frame. startXPath must come first because it clears the stack and opens the
 * outer frame that getResult reads from once parsing is done.
 */
package com.prinenex.xpath;

import com.prinenex.xpath.evaluator.*;
import com.prinenex.xpath.util.QualifiedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import org.jaxen.saxpath.Axis;
import org.jaxen.saxpath.Operator;
import org.jaxen.saxpath.SAXPathException;
import org.jaxen.saxpath.XPathHandler;

/**
 * Builds the evaluators of an expression from the events of the SAXPath parser. Each start event
 * that has parts opens a frame; its end event takes the parts out of the frame and pushes the
 * evaluator built from them.
 */
class ExpressionBuilder implements XPathHandler {
    /**
     * Stack of frames, innermost last; each frame is a LinkedList of evaluators, LocationPath
     * holders or a step or call still collecting its parts.
     */
    private LinkedList frames = new LinkedList();

    /**
     * The steps of a location path while it is being read.
     */
    static class LocationPath {
        /**
         * Holds the RootStepEvaluator (absolute paths only) followed by the RelativeStepEvaluators
         * in the order they were read.
         */
        ArrayList steps = new ArrayList();
    }

    /**
     * Valid only after a full parse has collapsed everything into the outer frame; its last
     * element is the whole expression.
     */
    ExprEvaluator getResult() {
        return (ExprEvaluator) peekFrame().getLast();
    }

    private LinkedList peekFrame() {
        return (LinkedList) frames.getLast();
    }

    private void pushFrame() {
        frames.add(new LinkedList());
    }

    private LinkedList popFrame() {
        return (LinkedList) frames.removeLast();
    }

    private void push(Object o) {
        peekFrame().add(o);
    }

    private Object pop() {
        return peekFrame().removeLast();
    }

    /**
     * An empty prefix means no prefix.
     */
    private static QualifiedName qname(String prefix, String localName) {
        // Both null and "" become a null prefix, so unprefixed names compare the same whichever
        // form the parser reports.
        return new QualifiedName((prefix == null || prefix.length() == 0) ? null : prefix, localName);
    }

    public void startXPath() {
        // Clearing first lets one builder be reused; without it, frames left from an earlier parse
        // would sit under the new outer frame.
        frames.clear();
        pushFrame();
    }

    public void endXPath() {
    }

    public void startPathExpr() {
        pushFrame();
    }

    /**
     * A filter expression followed by a location path, a location path alone, or a filter
     * expression alone.
     */
    public void endPathExpr() {
        // The popped frame holds either a lone filter expression, a lone LocationPath, or a filter
        // expression followed by a LocationPath, as in $x/y.
        LinkedList frame = popFrame();
        Object last = frame.removeLast();

        if (last instanceof LocationPath) {
            PathExprEvaluator path = new PathExprEvaluator();

            // For $x/y the leftover element is the evaluator for $x, which becomes the first step
            // so the location path runs on its result.
            if (!frame.isEmpty()) {
                path.addStep(new ExprStepEvaluator((ExprEvaluator) frame.removeLast()));
            }
            Iterator iter = ((LocationPath) last).steps.iterator();
            while (iter.hasNext()) {
                path.addStep((StepEvaluator) iter.next());
            }
            push(path);
        } else {
            // A filter expression with no path after it is passed up unchanged rather than wrapped
            // in a PathExprEvaluator.
            push(last);
        }
    }

    public void startAbsoluteLocationPath() {
        pushFrame();
        // The root step is pushed before any child step so that it sits first in the LocationPath
        // and resolves to the document root.
        push(new RootStepEvaluator());
    }

    public void endAbsoluteLocationPath() {
        endLocationPath();
    }

    public void startRelativeLocationPath() {
        pushFrame();
    }

    public void endRelativeLocationPath() {
        endLocationPath();
    }

    private void endLocationPath() {
        LocationPath path = new LocationPath();
        // The step frames have already been folded into single RelativeStepEvaluators, so this
        // frame is just the ordered list of steps.
        path.steps.addAll(popFrame());
        push(path);
    }

    private void startStep(int axis, NodeTestEvaluator nodeTest) throws SAXPathException {
        // An axis with no evaluator in AxisLibrary fails the parse here, before a frame is opened,
        // so the stack stays balanced.
        AxisEvaluator axisEvaluator = AxisLibrary.getAxis(Axis.lookup(axis));

        if (axisEvaluator == null) {
            throw new SAXPathException("unknown axis: " + Axis.lookup(axis));
        }
        pushFrame();
        push(new RelativeStepEvaluator(axisEvaluator, nodeTest));
    }

    /**
     * The frame holds the step and then its predicates.
     */
    private void endStep() {
        LinkedList frame = popFrame();
        // The step was pushed when the frame opened, so it is first; every later element is a
        // predicate expression, applied in source order.
        RelativeStepEvaluator step = (RelativeStepEvaluator) frame.removeFirst();
        Iterator iter = frame.iterator();

        while (iter.hasNext()) {
            step.addPredicate(new PredicateEvaluator((ExprEvaluator) iter.next()));
        }
        push(step);
    }

    public void startNameStep(int axis, String prefix, String localName) throws SAXPathException {
        startStep(axis, new QualifiedNameNodeTestEvaluator(qname(prefix, localName)));
    }

    public void endNameStep() {
        endStep();
    }

    public void startTextNodeStep(int axis) throws SAXPathException {
        startStep(axis, new TextNodeTestEvaluator());
    }

    public void endTextNodeStep() {
        endStep();
    }

    public void startCommentNodeStep(int axis) throws SAXPathException {
        startStep(axis, new CommentNodeTestEvaluator());
    }

    public void endCommentNodeStep() {
        endStep();
    }

    public void startAllNodeStep(int axis) throws SAXPathException {
        startStep(axis, new NodeNodeTestEvaluator());
    }

    public void endAllNodeStep() {
        endStep();
    }

    public void startProcessingInstructionNodeStep(int axis, String name) throws SAXPathException {
        startStep(axis, new ProcessingInstructionNodeTestEvaluator(
            (name == null || name.length() == 0) ? null : name));
    }

    public void endProcessingInstructionNodeStep() {
        endStep();
    }

    /**
     * A predicate leaves its expression in the frame of its step or filter expression.
     */
    public void startPredicate() {
    }

    public void endPredicate() {
    }

    public void startFilterExpr() {
        pushFrame();
    }

    /**
     * The frame holds the primary expression and then its predicates.
     */
    public void endFilterExpr() {
        LinkedList frame = popFrame();
        // The primary expression sits first; each predicate wraps the result so far, so e[a][b]
        // becomes PredicateExpr(PredicateExpr(e, a), b).
        ExprEvaluator expr = (ExprEvaluator) frame.removeFirst();
        Iterator iter = frame.iterator();

        while (iter.hasNext()) {
            expr = new PredicateExprEvaluator(expr, (ExprEvaluator) iter.next());
        }
        push(expr);
    }

    public void startOrExpr() {
    }

    public void endOrExpr(boolean create) {
        // When create is false the parser saw only one operand, which stays on the frame as the
        // whole expression.
        if (create) {
            // The right operand was pushed last, so it has to be popped before the left one to
            // keep the operand order.
            ExprEvaluator rhs = (ExprEvaluator) pop();
            push(new OrExprEvaluator((ExprEvaluator) pop(), rhs));
        }
    }

    public void startAndExpr() {
    }

    public void endAndExpr(boolean create) {
        if (create) {
            ExprEvaluator rhs = (ExprEvaluator) pop();
            push(new AndExprEvaluator((ExprEvaluator) pop(), rhs));
        }
    }

    public void startEqualityExpr() {
    }

    public void endEqualityExpr(int operator) {
        endBinary(operator);
    }

    public void startRelationalExpr() {
    }

    public void endRelationalExpr(int operator) {
        endBinary(operator);
    }

    public void startAdditiveExpr() {
    }

    public void endAdditiveExpr(int operator) {
        endBinary(operator);
    }

    public void startMultiplicativeExpr() {
    }

    public void endMultiplicativeExpr(int operator) {
        endBinary(operator);
    }

    private void endBinary(int operator) {
        // NO_OP marks a level with a single operand, which is left on the frame untouched.
        if (operator == Operator.NO_OP) {
            return;
        }
        // For a + b * c the multiplicative end first turns b and c into Multiply(b, c); the
        // additive end then pops that and a, giving Plus(a, Multiply(b, c)).
        ExprEvaluator rhs = (ExprEvaluator) pop();
        ExprEvaluator lhs = (ExprEvaluator) pop();

        switch (operator) {
        case Operator.EQUALS:
            push(new EqualExprEvaluator(lhs, rhs));
            break;
        case Operator.NOT_EQUALS:
            push(new NotEqualExprEvaluator(lhs, rhs));
            break;
        case Operator.LESS_THAN:
            push(new LessThanExprEvaluator(lhs, rhs));
            break;
        case Operator.LESS_THAN_EQUALS:
            push(new LessThanOrEqualExprEvaluator(lhs, rhs));
            break;
        case Operator.GREATER_THAN:
            push(new GreaterThanExprEvaluator(lhs, rhs));
            break;
        case Operator.GREATER_THAN_EQUALS:
            push(new GreaterThanOrEqualExprEvaluator(lhs, rhs));
            break;
        case Operator.ADD:
            push(new PlusExprEvaluator(lhs, rhs));
            break;
        case Operator.SUBTRACT:
            push(new MinusExprEvaluator(lhs, rhs));
            break;
        case Operator.MULTIPLY:
            push(new MultiplyExprEvaluator(lhs, rhs));
            break;
        case Operator.MOD:
            push(new ModuloExprEvaluator(lhs, rhs));
            break;
        case Operator.DIV:
            push(new DivideExprEvaluator(lhs, rhs));
            break;
        }
    }

    public void startUnaryExpr() {
    }

    public void endUnaryExpr(int operator) {
        // Any operator other than NEGATIVE leaves the operand on the frame as it is.
        if (operator == Operator.NEGATIVE) {
            push(new UnaryMinusExprEvaluator((ExprEvaluator) pop()));
        }
    }

    public void startUnionExpr() {
    }

    public void endUnionExpr(boolean create) {
        if (create) {
            ExprEvaluator rhs = (ExprEvaluator) pop();
            push(new UnionExprEvaluator((ExprEvaluator) pop(), rhs));
        }
    }

    public void number(int number) {
        // Integer literals are stored as Double, so every numeric constant has the same type as
        // the other numbers.
        push(new ConstantExprEvaluator(new Double(number)));
    }

    public void number(double number) {
        push(new ConstantExprEvaluator(new Double(number)));
    }

    public void literal(String literal) {
        push(new ConstantExprEvaluator(literal));
    }

    public void variableReference(String prefix, String variableName) {
        push(new VariableReferenceExprEvaluator(qname(prefix, variableName)));
    }

    public void startFunction(String prefix, String functionName) {
        pushFrame();
        // The call goes in first in its own frame, so endFunction finds it at the head and takes
        // the arguments that follow it.
        push(new FunctionCallExprEvaluator(qname(prefix, functionName)));
    }

    /**
     * The frame holds the call and then its arguments.
     */
    public void endFunction() {
        LinkedList frame = popFrame();
        // Arguments are added in the order the parser completed them, which is their left-to-right
        // order in the call.
        FunctionCallExprEvaluator call = (FunctionCallExprEvaluator) frame.removeFirst();
        Iterator iter = frame.iterator();

        while (iter.hasNext()) {
            call.addArgument((ExprEvaluator) iter.next());
        }
        push(call);
    }
}
