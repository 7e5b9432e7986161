/*
 * Concrete EventRule subclass with no members, adding nothing to inherited behavior.
 */
package com.normezo.sdk;

final class DefaultEventHandler extends EventRule
{
}
