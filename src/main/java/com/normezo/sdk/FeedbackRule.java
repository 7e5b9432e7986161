/*
 * Rule subclass built for FEEDBACK_EVENT, adding nothing to EventRule.
 */
package com.normezo.sdk;

final class FeedbackRule extends EventRule {
}
