/*
 * Records one purchase of a product id: how often it was attempted, succeeded and completed, plus
 * a message and a date. incrementAttempts adds one to the same counter that setAttempts
 * overwrites.
 */
package chat.anti.objects;

import java.util.Date;

public class PurchLog {

    private String productId;
    private int attempts;
    private int succeeded;
    private int completed;
    private String message;
    private Date date;

    public void incrementAttempts() {
        this.attempts += 1;
    }
    public int getCompleted() { return completed; }
    public Date getDate() { return date; }
    public String getMessage() { return message; }
    public String getProductId() { return productId; }
    public int getAttempts() { return attempts; }
    public int getSucceeded() { return succeeded; }
    public void setCompleted(int completed) { this.completed = completed; }
    public void setDate(Date date) { this.date = date; }
    public void setMessage(String message) { this.message = message; }
    public void setProductId(String productId) { this.productId = productId; }
    public void setAttempts(int attempts) { this.attempts = attempts; }
    public void setSucceeded(int succeeded) { this.succeeded = succeeded; }

    /**
     * Prints only the product id and two counters. For example, product "pack1" with completed 1
     * and succeeded 0 gives "pack1, comp: 1, succ: 0"; attempts, message and date are left out.
     */
    public String toString() {
        return productId + ", comp: " + completed + ", succ: " + succeeded;
    }
}
