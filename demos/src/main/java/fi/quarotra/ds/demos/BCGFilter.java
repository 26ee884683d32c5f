/*
 * Scales each input sample down to a tenth of its value.
 */
package fi.quarotra.ds.demos;

public class BCGFilter {
    
    public String getVersion(){
        return "This needs an implementation!";
    }
    
    /**
     * For example, 50.0 becomes 5.0.
     */
    public double filter(double data) {
        return data * 0.1; // Example manipulation
    }
    
}
