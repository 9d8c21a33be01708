package app.telmevia.zhiyu.util;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Locale;

/**
 * Recharges through the payment SDK.
 */
public class ALiPayUtils {

    /**
     * The result prefix that counts as paid. Any other result is reported as not completed.
     */
    public static final String RESULT_PAID = "resultStatus={9000}";

    /**
     * A Builder fills a single Goods, and build returns that same object, so later setter calls
     * still change it.
     */
    public static class Goods {
        private String name;
        private String description;
        private float money;

        public static class Builder {
            private final Goods goods = new Goods();

            public Builder setName(String name) {
                goods.name = name;
                return this;
            }

            public Builder setDescription(String description) {
                goods.description = description;
                return this;
            }

            public Builder setMoney(float money) {
                goods.money = money;
                return this;
            }

            public Goods build() {
                return goods;
            }
        }
    }

    /**
     * Builds the order for amount yuan of the goods, hands it to the payment SDK off the main
     * thread (the SDK blocks until the user is done), then tells the user the outcome.
     */
    public static void pay(final Activity activity, Goods goods, float amount) {
        // The current milliseconds become out_trade_no. Locale.US keeps a dot as the decimal sign,
        // so 12.5 is sent as "12.50".
        final String order = String.format(Locale.US,
                "out_trade_no=\"%d\"&subject=\"%s\"&body=\"%s\"&price=\"%.2f\"&total_fee=\"%.2f\"",
                System.currentTimeMillis(), goods.name, goods.description, goods.money, amount);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // pay blocks until the user finishes, so this runs on the worker thread.
                final boolean paid = new PayTask(activity).pay(order, true).startsWith(RESULT_PAID);
                // Toasts must be shown on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showShort(activity, paid ? "充值成功" : "充值未完成");
                    }
                });
            }
        }).start();
    }
}
