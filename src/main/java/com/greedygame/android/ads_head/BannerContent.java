/*
 * Holds one ad unit's landing URL, creative URL, size and top-left position, all taken from a
 * server JSON object. Sizes pass through px2dpi, which divides by the screen density of the game
 * activity held in GreedyGlobals, so that activity must be set before any instance is built.
 * Positions in the JSON are percentages of GreedyGameAgent's screen size. They are clamped so the
 * unit's centre keeps half the unit inside the screen, then shifted from the centre to the
 * top-left corner.
 */
package com.greedygame.android.ads_head;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.greedygame.android.GreedyGameAgent;
import com.greedygame.android.GreedyGlobals;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerContent {

    private String webUrl;
    private String creativeUrl;
    private String unitId;

    private int width ;
    private int height ;
    private int unitX ;
    private int unitY ;

    public BannerContent() {
        // With a density of 2, px2dpi(1) is 1 / 2.0 = 0.5, truncated to 0, so this placeholder can
        // have zero width and height.
        this.width = px2dpi(1) ;
        this.height =  px2dpi(1);
        this.unitX = 0 ;
        this.unitY = 0 ;
    }

    /**
     * Takes a centre point and stores the top-left corner, using the width and height the object
     * already has.
     */
    public void setdiXY(int x, int y)
    {
        unitX = x;
        unitY = y;
        unitX = unitX - (width/2);
        unitY = unitY - (height/2);
    }

    public BannerContent( String u, JSONObject jsonObj ) throws JSONException{

        this.unitId = u ;
        webUrl = jsonObj.getString("url") ;
        creativeUrl = jsonObj.getString("creative") ;

        int x, y;
        // Both keys are needed; without them the unit falls back to 300 by 300 before density
        // scaling.
        if(jsonObj.has("width") && jsonObj.has("height"))
        {
            int w = jsonObj.getInt("width");
            int h = jsonObj.getInt("height");
            this.width = px2dpi(w);
            this.height = px2dpi(h);
        }
        else
        {
            this.width = px2dpi(300);
            this.height = px2dpi(300);
        }

        // Calculation of exact position in pixels using the percentage
        if(jsonObj.has("x") && jsonObj.has("y")){
            double xPer = jsonObj.getDouble("x");
            double yPer = jsonObj.getDouble("y");
            x = (int)((GreedyGameAgent.ScreenWidth)*xPer*0.01);
            y = (int)((GreedyGameAgent.ScreenHeight)*yPer*0.01);
            int xMax, xMin, yMax, yMin;
            xMax = (GreedyGameAgent.ScreenWidth)-(width/2);
            xMin = (width/2);
            yMax = (GreedyGameAgent.ScreenHeight)-(height/2);
            yMin = (height/2);
            // Example: screen width 1080, x of 95 and width 150 give x = 1026. That is clamped to
            // xMax = 1080 - 75 = 1005, and the top-left shift below then yields unitX = 930.
            if(x>xMax)
                x=xMax;
            if(x<xMin)
                x=xMin;
            if(y>yMax)
                y=yMax;
            if(y<yMin)
                y=yMin;

            this.unitX = x;
            this.unitY = y;
        }

        // Reposition the view to the top left from its center
        this.unitX = this.unitX - (width/2);
        this.unitY = this.unitY - (height/2);

    }

    public int getX() { return unitX ; }
    public int getY() { return unitY ; }
    public int getWidth() { return width ; }
    public int getHeight() { return height ; }
    public String getUnitId() { return unitId ; }
    public String getWebUrl() { return webUrl ; }
    public String getCreativeUrl() { return creativeUrl ; }

    private int px2dpi(int px){
        Activity act = GreedyGlobals.getInstance().getGameActivity();
        DisplayMetrics metric = act.getResources().getDisplayMetrics();
        return (int) (px / metric.density);
    }

}
