package ru.pelraro.logic.cmd.sendmessage;

/**
 * Why a mail is put on the send queue: to be delivered now, kept as a draft, or delivered at its
 * send date.
 */
public enum SendMessageReason {
    NEW_MAIL,
    DRAFT,
    SCHEDULE
}
