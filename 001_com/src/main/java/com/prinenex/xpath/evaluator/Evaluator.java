package com.prinenex.xpath.evaluator;

/**
 * The base of all evaluators.
 */
public abstract class Evaluator {
}
