/*
 * Value holding a duration in seconds and also storing it under s, min and h; 90 gives 1.5 min and
 * 0.025 h.
 */
package iu.ducret.MicrobeJ;

public class Time extends Value {

    public Time(double value){
        super(value, null);
	set("s", value);
        set("min", value / 60);
        set("h", value / 3600);        
    }
}
