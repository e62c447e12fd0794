package cn.solrelin.feed;

public final class UpdateInfo
{
	private String  link = "", html = "", buttonText   = "";
	private int     width, height, x, y;

	/**
	 * Get promotion link.
	 *
	 * @return link
	 */
	public final String getLink()
    {
    	return link;
    }

	/**
	 * Set promotion link.
	 */
    public final void setLink(String link)
    {
    	this.link = link;
    }

    /**
	 * Get open link button text.
	 *
	 * @return buttonText
	 */
    public final String getButtonText()
    {
    	return buttonText;
    }

    /**
	 * Set open link button text.
	 */
    public final void setButtonText(String buttonText)
    {
    	this.buttonText = buttonText;
    }

    /**
	 * Get promotion width.
	 *
	 * @return width
	 */
    public final int getWidth()
    {
    	return width;
    }

    /**
	 * Set promotion width.
	 */
    public final void setWidth(int width)
    {
    	this.width = width;
    }

    /**
	 * Get promotion height.
	 *
	 * @return height
	 */
    public final int getHeight()
    {
    	return height;
    }

    /**
	 * Set promotion height.
	 */
    public final void setHeight(int height)
    {
    	this.height = height;
    }

    /**
	 * Get html code.
	 *
	 * @return html
	 */
    public final String getHtml()
    {
    	return html;
    }

    /**
	 * Set html code.
	 */
    public final void setHtml(String html)
    {
    	this.html = html;
    }

    /**
	 * Get x.
	 *
	 * @return x
	 */
    public final int getX()
    {
    	return x;
    }

    /**
	 * Set x.
	 */
    public final void setX(int x)
    {
    	this.x = x;
    }

    /**
	 * Get y.
	 *
	 * @return y
	 */
    public final int getY()
    {
    	return y;
    }

    /**
	 * Set y.
	 */
    public final void setY(int y)
    {
    	this.y = y;
    }
}
