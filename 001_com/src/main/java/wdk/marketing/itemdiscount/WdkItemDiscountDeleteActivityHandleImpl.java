package wdk.marketing.itemdiscount;

/**
 * 淘鲜达降价活动取消实现
 *
 */
public class WdkItemDiscountDeleteActivityHandleImpl
{
}
