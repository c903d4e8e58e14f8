// Stand-in for a payment provider's billing service (Alipay, WeChat Pay), which can't be had: no payment SDK is called
// anywhere. It always answers unpaid; only tests make it answer paid, by setting its field from the test code.
package billing;

public class BillingService {
    private static boolean paid;

    /** Asks to pay the order's amount through the channel ("AliPay", "WXPay"); true only when it went through. */
    public static boolean pay(String channel, String orderCode, double amount) {
        return paid;
    }
}
