/*
 * Extends JSONAware with toJSON, which returns the object's JSON-ready form.
 */
package com.evvelio.silbops.util;

import org.json.simple.JSONAware;

public interface JSONizable extends JSONAware {
    
    Object toJSON();

}
