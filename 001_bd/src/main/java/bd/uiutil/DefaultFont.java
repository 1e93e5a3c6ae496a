/*
 * Font fixed to the logical Dialog family, with the style and size the caller chooses.
 */
package bd.uiutil;

import java.awt.Font;

public class DefaultFont extends Font
{
   public DefaultFont(int style, int size)
   {
      super("Dialog", style, size);
   }
}
