/*
 * Declares the drawing operations a renderer must supply: color selection, filled and outlined
 * rectangles, whole sprites or sprite regions, plain, shadowed or outlined text, and a flush.
 */
package app.aquarium;

public interface Graphics
{
  public void flush();

  public void setColor( int color );

  public void fillRect( int x, int y, int width, int height );

  public void drawRect( int x, int y, int width, int height );

  public void drawSprite( Object sprite, int x, int y );
  public void drawSpriteRegion( Object sprite, int x, int y, int row, int col, int size);

  public void drawText( String text, int x, int y );

  public void drawShadowText( String text, int x, int y );

  public void drawOutlineText( String text, int x, int y );
}
