package unnamed;

/**
 * A page's width and height, in the unit stored beside it (inches for the paper sizes).
 */
public class PageDimensions {

    public float width;
    public float height;

    public PageDimensions(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
