/*
 * Defines an empty subclass of BaseWebPageRequest that adds no fields or behavior.
 */
package org.elneno.fsm;

import org.openedit.BaseWebPageRequest;

public class FrameRequest extends BaseWebPageRequest {

}
