package ru.fenledor.record.models;

/**
 * Gson model of the answer to a message sent to the station; the app reads only whether the call
 * succeeded, so it maps no fields.
 */
public class FeedbackResponse {
}
