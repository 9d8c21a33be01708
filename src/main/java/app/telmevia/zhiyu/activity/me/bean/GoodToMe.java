package app.telmevia.zhiyu.activity.me.bean;

/**
 * Praised answer entry from /questions/goods and /questions/goodeds.
 */
public class GoodToMe {
}
