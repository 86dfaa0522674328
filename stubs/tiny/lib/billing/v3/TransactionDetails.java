/* Stand-in for the maker's in-app billing library (v3): the details of a purchase. */
package tiny.lib.billing.v3;

public class TransactionDetails {
    public final String productId;

    public TransactionDetails(String productId) {
        this.productId = productId;
    }
}
