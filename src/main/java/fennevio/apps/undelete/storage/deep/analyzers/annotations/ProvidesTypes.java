/*
 * Lists the file types an analyzer finds. FileAnalyzer's constructor reads it with getAnnotation,
 * so it needs runtime retention.
 */
package fennevio.apps.undelete.storage.deep.analyzers.annotations;

import fennevio.apps.undelete.storage.FileType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The file types an analyzer can find. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProvidesTypes {
    /**
     * An analyzer without this annotation gets an empty supportedTypes.
     */
    FileType[] value();
}
