// Stand-in for Realm Java's io.realm.annotations.RealmModule, written for this project because
// Realm cannot run here.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the model classes of a module passed to RealmConfiguration.Builder.modules(). The
 * stand-in accepts any model class in any realm, so nothing reads these values.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    /**
     * Unlike Realm's RealmModule, this stub has no classNamingPolicy or fieldNamingPolicy members.
     */
    boolean library() default false;

    boolean allClasses() default false;

    Class<?>[] classes() default {};
}
