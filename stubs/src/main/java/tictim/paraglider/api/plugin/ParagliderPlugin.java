// Stand-in for the Paraglider mod's plug-in annotation: the mod finds and loads the classes that carry it; not the real mod.
package tictim.paraglider.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParagliderPlugin {
}
