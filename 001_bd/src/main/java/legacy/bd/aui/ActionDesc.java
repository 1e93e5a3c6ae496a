package legacy.bd.aui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public no-argument method of a model as a user action. {@link AuiTable} shows each
 * marked method of its table model as a button named {@link #name()}; {@link #ui()} says where
 * ("buttonBar": the bar under the table) and {@link #index()} orders the buttons.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionDesc {

    String name();

    /**
     * AuiTable's constructor throws on any other value.
     */
    String ui() default AuiTable.BUTTON_BAR;

    /**
     * Among buttons with an equal index the order is not fixed.
     */
    int index() default 0;
}
