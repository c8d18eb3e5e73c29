/*
 * List component that draws all its items with one shared item component, stamping each row's
 * item, index, position and selection onto it before drawing. Rows are stacked from sy, the free
 * space left above the total row height: the last item sits at sy and item 0 at the largest y.
 * Hit-testing inverts the same geometry, with fixed or per-item heights, to map a mouse position
 * back to an item. Items can also be added or removed through events; selection changes fire
 * selectionChanged; left presses select rows, report double clicks and start drags.
 * setItemComponent must run before postInit, which measures rows through that component.
 */
package com.alnoro.xjet.comp.ui;

import com.alnoro.xjet.comp.Component;
import com.alnoro.xjet.comp.Event;
import com.alnoro.xjet.comp.Property;
import com.alnoro.xjet.comp.SimpleEvent;
import com.alnoro.xjet.comp.SimpleEventListener;
import com.alnoro.xjet.graphics.Graphics;
import com.alnoro.xjet.subsys.ui.AbstractUI;
import com.alnoro.xjet.subsys.ui.XJetWindow;
import com.alnoro.xjet.util.XJetLogger;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2f;
import javax.vecmath.Point4f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector4f;

import org.apache.logging.log4j.Logger;

public class BaseListBox<T> extends BaseUIComponent implements ListBox<T>, MouseListener{
    
    private static final Logger LOG = XJetLogger.getLogger();
    
    public static final String EVENT_ADD_ITEM = "addItem";
    public static final String EVENT_REMOVE_ITEM_IDX = "removeItemIdx";
    
    /**
     * -1 means no selection.
     */
    private int selectionIndex = -1;
    /**
     * 0 means variable row heights, taken from the item component per item.
     */
    private float rowHeight;
    private ItemComponent itemComponent;
    
    private List<T> items = new ArrayList<>();
    
    boolean initialized = false;
    
    public BaseListBox(String name, UIComponent parent, AbstractUI subsys){
        super(name, parent, subsys);
        
        addMouseListener(this);
        
        // An addItem event appends its value, cast unchecked to T.
        addEventListener(new SimpleEventListener(EVENT_ADD_ITEM){
            @Override
            public void typedEventFired(Component source, Event event){
                items.add((T)event.getValue());
            }
        });
        
        addEventListener(new SimpleEventListener(EVENT_REMOVE_ITEM_IDX){
            @Override
            public void typedEventFired(Component source,Event event){
                // Removing a row moves the selection with it. Removing the selected row clears the
                // selection and fires selectionChanged; removing an earlier row decrements the
                // index silently, so the same item stays selected (selection 3, remove 1 gives 2).
                int i = (int)event.getValue();
                items.remove(i);
                if (selectionIndex == i){
                    setSelectionIndex(-1);
                }
                if (selectionIndex > i){
                    selectionIndex--;
                }
            }            
        });
        
    }
    
    /**
     * When true, odd-indexed rows get a stripColor background. The strip height is rowHeight, so
     * strips show only with a fixed row height.
     */
    @Property
    public boolean drawStrips = false;
    
    @Property
    public Vector4f stripColor = new Vector4f(0,0,0,0.5f);
    
    public static final String EVENT_SELECTION_CHANGED = "selectionChanged";
    
    @Override
    @Property
    public List<T> getItems() {
        return items;
    }

    @Override
    @Property
    public void setItems(List<T> items) {
        // Keeps the caller's list by reference, so later changes to it appear here; the selection
        // is reset to none first.
        this.items = items;
        setSelectionIndex(-1);
        if (initialized){
            Vector2f size = getSize();            
            setPreferredSize(new Vector2f(size.x, itemsHeight));
            updateItemsHeight();
        }
        // Fired even before initialization; getPreferredSize recomputes the height through the
        // item component.
        fireEvent(new SimpleEvent(EVENT_PREFERRED_SIZE_CHANGED, getPreferredSize()));
    }
    
    /**
     * Total row height, read by draw and hit-testing without recomputing; postInit, setItems and
     * getPreferredSize refresh it.
     */
    private float itemsHeight;
    
    private void updateItemsHeight(){
        
        // With a fixed height the total is a product, e.g. 4 items × 20 = 80. Otherwise each item
        // is loaded into the shared item component and its height summed, which leaves the last
        // item set on that component.
        if (rowHeight != 0){
            itemsHeight = items.size() * rowHeight;
        }else{
            itemsHeight = 0;

            for (int i=0; i < items.size(); i++){
                itemComponent.setItem(items.get(i));
                itemsHeight += itemComponent.getHeight();
            }
        }
    }
    
    
    @Override
    public void postInit(){
        // Rows are measured and the preferred height set before initialized is raised. The item
        // component is initialized here too, so it must already be set.
        Vector2f size = getSize();
                
        updateItemsHeight();

        setPreferredSize(new Vector2f(size.x, itemsHeight));
        
        initialized = true;
        itemComponent.postInit();
        super.postInit();
    }
    
    @Override
    @Property
    public int getSelectionIndex() {
        return selectionIndex;
    }

    @Override
    @Property
    public void setSelectionIndex(int selectionIndex) {
        // Setting the current index again fires nothing.
        if (this.selectionIndex == selectionIndex)
            return;
        
        this.selectionIndex = selectionIndex;
        
        fireEvent(new SimpleEvent(EVENT_SELECTION_CHANGED, this.selectionIndex));
    }
    
    @Override
    @Property
    public T getSelectedItem(){
        // Any negative index reads as no selection.
        if (selectionIndex < 0){
            return null;
        }else{
            return items.get(selectionIndex);
        }
    }
    
    @Override
    @Property
    public void setSelectedItem(T ob) {
        // Selects the first item equal to ob. If none matches, including on an empty list or a
        // null argument, the selection is cleared.
        for (int i=0; i < items.size(); i++){
            if (items.get(i).equals(ob)){
                setSelectionIndex(i);
                return;
            }
        }
        setSelectionIndex(-1);
    }
    
    /**
     * Scratch position handed to the item component for every row in draw.
     */
    private Point4f ipos = new Point4f();
    
    @Override
    public void draw(Graphics gr){
        float y = 0;
        if (getClipRect() == null){
            getPosition();
        }
        
        // items are laid out bottom-up, the last item at the top of the free space
        float sy = Math.max(getSize().y - itemsHeight, 0);
        // Example: size.y 100 and three rows of 20 give sy 40, so item 2 is drawn at y 40, item 1
        // at 60 and item 0 at 80. When the rows are taller than the component, sy is 0 and drawing
        // runs past size.y.
        int i=items.size()-1;
        y = sy;
        for (; i >= 0; i--){
            if (drawStrips){
                // Strips follow the item index, not the drawing order.
                if (i % 2 == 1){
                    gr.fillRectangle(0, y, position.z, rowHeight, stripColor.x, stripColor.y, stripColor.z, stripColor.w);
                }
            }
            
            Object ob = items.get(i);
            
            itemComponent.setIndex(i);
            itemComponent.setItem(ob);
            // A fixed rowHeight overrides the item component's own height.
            float h = (rowHeight != 0) ? rowHeight : itemComponent.getHeight();                        
            ipos.set(0, y, position.z, h);
            itemComponent.setPosition(ipos);
            itemComponent.setSelected(i == selectionIndex);
            // Drawn through the current window's drawTree with the row state set just above.
            XJetWindow.getCurrentWindow().drawTree(itemComponent, gr);
            y += h;
        }
    }
    
    @Override
    @Property
    public ItemComponent<T> getItemComponent() {
        return itemComponent;
    }

    @Override
    @Property
    public void setItemComponent(ItemComponent<T> itemComponent) {       
        // itemComponent must be non-null, since toString is called for the debug message.
        LOG.debug(getName() + " setting item component: " + itemComponent.toString());
        this.itemComponent = itemComponent;        
    }
    
    /**
     * Press and drag state shared by the mouse handlers: a press records clickPos, mouseMoved
     * starts a drag past 5 units of travel, and a release ends it.
     */
    private boolean dragging = false;
    private Point2f clickPos = new Point2f();
    private boolean mousePressed = false;

    @Override
    public boolean mousePressed(Point2f pos, Point2f dragPos, MouseButton button) {
        // The press is recorded for every button, so moving while another button is held can also
        // start a drag in mouseMoved.
        mousePressed = true;
        clickPos.set(pos);
        if (button != MouseButton.LEFT){
            return true;
        }
        
        // Only left presses select or drag; other buttons just record the press. Pressing the
        // already selected row starts a drag, and a press within 250 ms of the last release also
        // fires doubleClick. Pressing outside any row selects -1, and does nothing when nothing
        // is selected.
        int index = getItemIndex(pos);
        if (index == selectionIndex && index != -1){
            
            if (System.currentTimeMillis() - mouseReleaseTime < 250){
                fireEvent(new SimpleEvent("doubleClick", selectionIndex));
            }
            
            dragging = true;
            fireEvent(new SimpleEvent("dragStart", dragPos));            
        }else{
            setSelectionIndex(index);
        }
        return true;
    }
    
    /**
     * Time of the last release in ms; it starts at 0, so the first press never counts as a double
     * click.
     */
    private long mouseReleaseTime;
    

    @Override
    public boolean mouseReleased(Point2f pos, Point2f dragPos, MouseButton button) {
        mousePressed = false;
        
        mouseReleaseTime = System.currentTimeMillis();
        
        // dragEnd fires only after a dragStart, whether that came from pressing the selected row
        // or from moving.
        if (dragging){
            dragging = false;
            fireEvent(new SimpleEvent("dragEnd", dragPos));
        }
        
        return true;
    }

    @Override
    public boolean mouseDragged(Point2f pos, Point2f dragPos, MouseButton button) {
        return true;
    }
    
    private Point2f mousePos = new Point2f();

    @Override
    public void mouseMoved(Point2f pos, Point2f dragPos) {
        
        // Tracked even with no button pressed, so getMouseItemIndex and getMouseItemPos work while
        // hovering.
        mousePos.set(pos);
        
        if (!mousePressed){
            return;
        }
        
        if (!dragging){
            // Moving more than 5 units from the press point starts a drag of whatever the press
            // selected.
            if (pos.distance(clickPos) > 5){
                dragging = true;                
                fireEvent(new SimpleEvent("dragStart", dragPos));                
            }
        }        
    }

    @Override
    public void mouseEntered(Point2f pos, Point2f dragPos) {
    }

    @Override
    public void mouseLeft(Point2f pos, Point2f dragPos) {
    }
 
    @Override
    @Property
    public float getRowHeight() {
        return rowHeight;
    }

    @Override
    @Property
    public void setRowHeight(float rowHeight) {
        // Does not refresh itemsHeight; the next getPreferredSize call does.
        this.rowHeight = rowHeight;
    }

    @Override
    public boolean mouseWheel(Point2f pos, Point2f dragPos, MouseWheel wheel, int delta) {
        return false;
    }
    
    @Override
    @Property
    public Vector2f getPreferredSize(){
        if (itemComponent == null){
            return super.getPreferredSize();
        }
        // The width comes from the item component's preferred width and the height from all rows,
        // recomputed on every call.
        float w = itemComponent.getPreferredSize().x;
        updateItemsHeight();
        return new Vector2f(w, itemsHeight);
    }
    
    @Override
    @Property
    public int getMouseItemIndex(){       
        return getItemIndex(mousePos);
    }
    
    /**
     * Inverse of the draw layout. With a fixed height, row = floor((pos.y - sy) / rowHeight),
     * mapped to items.size() - 1 - row. For example, sy 40, rowHeight 20 and pos.y 65 give row 1,
     * which is index 1 with three items. Points before sy or past the last row give -1.
     */
    private int getItemIndex(Point2f pos){
        
        float sy = Math.max(getSize().y - itemsHeight, 0);
        
        float y = sy;
        int i=0;
        
        if (rowHeight > 0){
            i = (int)Math.floor((pos.y - y) / rowHeight);            
            if (i < 0){
                return -1;
            }
            
            if (i >= items.size()){
                return -1;
            }
            i = items.size() - 1 - i;
            
        }else{
            // Walks from the last item, adding heights until the row's far edge reaches pos.y;
            // running out of items gives -1. A point before sy lands in the last item.
            i = items.size();
            for (;;){
                i--;              
                if (i < 0){
                    return -1;
                }
                itemComponent.setItem(items.get(i));
                y += itemComponent.getHeight();
                if (y >= pos.y){
                    break;
                }
            }
            
        }
        return i;
    }
    
    @Override
    @Property
    public float getMouseItemPos(){
        return getMouseItemPos(mousePos);
    }
    
    /**
     * Returns the fraction of the row the point lies at, or -1 outside the rows. The fixed-height
     * path measures from the row's start: sy 40, rowHeight 20 and pos.y 65 give (25 % 20) / 20 =
     * 0.25.
     */
    private float getMouseItemPos(Point2f pos){
        
        float sy = Math.max(getSize().y - itemsHeight, 0);
        
        float y = sy;
        float pos01 = 0;
        int i=0;
        
        if (rowHeight > 0){
            i = (int)Math.floor((pos.y - y) / rowHeight);
            pos01 = ((pos.y - y) % rowHeight) / rowHeight;
            if (i < 0){
                return -1;
            }
            
            if (i >= items.size()){
                return -1;
            }
            i = items.size() - 1 - i;
            
        }else{
            // This path measures from the row's far edge, (y - pos.y) / h, so the same point in
            // 20-high rows gives (80 - 65) / 20 = 0.75.
            i = items.size();
            for (;;){
                i--;              
                if (i < 0){
                    return -1;
                }
                itemComponent.setItem(items.get(i));
                float h = itemComponent.getHeight();
                y += h;
                pos01 = (y - pos.y) / h;
                if (y >= pos.y){
                    break;
                }
            }
            
        }
        return pos01;      
    }
    
    

}
