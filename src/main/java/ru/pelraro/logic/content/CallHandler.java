package ru.pelraro.logic.content;

/**
 * The callback of events that report nothing back to their owner.
 */
public class CallHandler {
}
