/*
 * SAX handler that builds one Channel and a list of UpdateInfo items from a feed. Start tags set
 * the current tag and whether parsing is inside promotion; characters routes text to the channel
 * or the current item by that pair, and each closing item tag adds the item to the list. Results
 * are read through the getters after parsing, and items stays null if no promotion element
 * appeared. Matching uses localName, which SAX fills only when the parser is namespace-aware.
 */
package cn.solrelin.feed;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class FeedHandler extends DefaultHandler {
    /**
     * Local name of the element whose text is being read; cleared on every end tag.
     */
    private String currentTag;

    /**
     * True from a promotion start tag to its end tag; it sends title, link and description text to
     * the item instead of the channel.
     */
    private boolean inPromotion;
    private ArrayList items;
    private UpdateInfo item;
    private Channel channel;

    public final Channel getChannel() {
        return channel;
    }

    public final ArrayList getItems() {
        return items;
    }

    /**
     * SAX may split one text node over several calls, so string fields are appended. Numeric
     * fields are parsed from a single chunk, and Integer.parseInt throws NumberFormatException on
     * text that is not a number.
     */
    @Override
    public final void characters(char[] ch, int start, int length) {
        if (this.inPromotion) {
            if ( this.currentTag.equals("display") ) {
                // display sits under promotion but is stored on the channel.
                this.channel.setDisplay(Integer.parseInt(new String(ch, start, length)));
            } else if (this.currentTag.equals("title")) {
                //这里设置标题、按钮上的文本
                this.item.setButtonText(this.item.getButtonText() + new String(ch, start, length));
            } else if (this.currentTag.equals("link")) {
                this.item.setLink(this.item.getLink() + new String(ch, start, length));
            } else if (this.currentTag.equals("description")) {
                this.item.setHtml(this.item.getHtml() + new String(ch, start, length));
            } else if ( this.currentTag.equals("width") ) {
                this.item.setWidth(Integer.parseInt(new String(ch,start,length)));
            } else if (this.currentTag.equals("height")) {
                this.item.setHeight(Integer.parseInt(new String(ch, start, length)));
            } else if (this.currentTag.equals("position")){
                // position holds "x,y": the text 10,20 sets x to 10 and y to 20.
                String[] xy = new String(ch,start,length).split(",");
                this.item.setX(Integer.valueOf(xy[0]).intValue());
                this.item.setY(Integer.valueOf(xy[1]).intValue());
            }
        } 
        else {
            if ( this.currentTag.equals("link") ) {
            	this.channel.setLink(this.channel.getLink() + new String(ch, start, length));
            } else if ( this.currentTag.equals("status") ) {
            	this.channel.setStatus(Integer.parseInt(new String(ch, start, length)));
            } else if ( this.currentTag.equals("description") ) {
                // text may arrive in several chunks, so it is appended
                this.channel.setDescription( this.channel.getDescription() + new String(ch, start, length));
            } else if ( this.currentTag.equals("title") ) {
                this.channel.setTitle(this.channel.getTitle() + new String(ch,start,length));
            }
        }
    }

    @Override
    public final void endDocument() {
    	// do nothing here
    }

    @Override
    public final void endElement(String uri, String localName, String qName) {
        if (localName.equals("promotion")) {
        	this.inPromotion = false;
        } else if (localName.equals("item")) {
        	// Each closed item is added to the list created at the promotion start.
        	this.items.add(this.item);
        }
        // Clearing the tag keeps whitespace between elements from being appended to the last
        // field.
        this.currentTag = "";
    }

    @Override
    public final void startDocument() {
        // set the current tag to empty at the start of parsing
    	this.currentTag = "";
    	this.inPromotion = false;
    }

    @Override
    public final void startElement(String uri, String localName, String qName,
                                                        Attributes attributes) {
        if (localName.equals("channel")) {
        	this.channel = new Channel();
        } else if (localName.equals("promotion")) {
        	// A new promotion starts a fresh list, dropping items from any earlier one.
        	this.items = new ArrayList();
        	this.inPromotion = true;
        } else if (localName.equals("item")) {
        	// Each item start begins a new UpdateInfo that the following text fills.
        	this.item = new UpdateInfo();
        }
        this.currentTag = localName;
    }
}
