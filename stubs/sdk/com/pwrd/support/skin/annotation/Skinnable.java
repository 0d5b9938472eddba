// Stand-in for the maker's skin library (com.pwrd.support.skin): marks an activity that can be re-skinned.
package com.pwrd.support.skin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Skinnable {
}
