/*
 * Reorders Date.toString text into year-month-day time: the year follows the last space,
 * characters 4 to 10 hold the month and day, and characters 11 to 19 hold the time.
 */
import java.util.Date;

public final class TimestampFormatter {
    
    public static String format(long millis) {
        String info = (new Date(millis)).toString();
        
        StringBuffer buffer = new StringBuffer(info.substring(info.lastIndexOf(' ') + 1));
        buffer.append('-');
        
        // Date
        buffer.append(info.substring(4, 10).replace(' ', '-'));
        buffer.append(' ');
        // Time
        buffer.append(info.substring(11, 19));
        
        return buffer.toString();
    }
}
