/* Stand-in for android-lib-magick's exception (the library is not served): ImageUtil.convert throws it when a conversion fails. */
package magick;

public class MagickException extends Exception {
  public MagickException(String message) {
    super(message);
  }
}
