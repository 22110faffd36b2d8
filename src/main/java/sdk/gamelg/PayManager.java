/*
 * Bridges Google Play in-app billing to the game's JavaScript layer. onCreate flattens a static
 * table of store keys and product ids, then builds the verification and billing helpers with
 * listeners. Product queries fill price and currency maps, which the purchase and verification
 * callbacks later read. buyProduct records the product being bought and starts the purchase.
 * Completion, cancel, failure, error and verification results are mapped back to a table key and
 * index by getID and forwarded to a matching lgCallJs function on the GL thread. onCreate must run
 * before buyProduct, because the activity and helpers are only set there.
 */
package sdk.gamelg;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.yifants.sdk.purchase.GoogleBillingUtil;
import com.yifants.sdk.purchase.GoogleDetails;
import com.yifants.sdk.purchase.GooglePurchase;
import com.yifants.sdk.purchase.VerifyPurchaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.javascript.Js;
import org.cocos2dx.lib.Cocos2dxHelper;

public class PayManager {
    static Activity mActivity;
    /**
     * Maps each store key to its product ids. The position of an id in its array is the index sent
     * to script, so reordering or inserting entries changes what script receives for existing ids.
     * getID does a reverse lookup and returns the first match, so each id should appear only once.
     * Keys contain no underscore, which the result handlers rely on when they split "key_index".
     */
    static HashMap<String,String[]> m_npayidmap = new HashMap<String,String[]>() {
        {
            put("GemActivity", new String[]{"g7_asbr012004001.diamond.0099","g7_asbr012004001.diamond.0499","g7_asbr012004001.diamond.0999","g7_asbr012004001.diamond.1999","g7_asbr012004001.diamond.4999","g7_asbr012004001.diamond.9999"});
            put("RemoveAd", new String[]{"g7_asbr012004001.removeads.0299"});
            put("GiftActivity", new String[]{"g7_asbr012004001.pack1.0299","g7_asbr012004001.pack2.0999","g7_asbr012004001.pack3.1999","g7_asbr012004001.pack4.4499"});
            put("LimitGift", new String[]{"g7_asbr012004001.limtidtimeoffer.0099"});
            put("Pig", new String[]{"freepig","g7_asbr012004001.piggybank.0099","g7_asbr012004001.piggybank.0199","g7_asbr012004001.piggybank.0299","g7_asbr012004001.piggybank.0399"});
            put("IceAct", new String[]{"g7_asbr012004001.icecreampack1.0199","g7_asbr012004001.icecreampack1.0799"});
            put("GemLack", new String[]{"g7_asbr012004001.diamond2.0099","g7_asbr012004001.diamond2.0499"});
        }
    };

    static VerifyPurchaseUtil verifyPurchaseUtil;
    static GoogleBillingUtil googleBillingUtil;
    /**
     * Holds the store's formatted price string per product id. Filled only by onQuerySuccess, so
     * it is empty until a query succeeds.
     */
    static Map<String,String> actpriceMaps = new HashMap<>();
    /**
     * Holds the decimal price per product id, as a string of micros divided by one million.
     */
    static Map<String,String> actpriceNumMaps = new HashMap<>();
    /**
     * Holds the raw micro amount per product id as a string, for example "990000". The purchase
     * and verification callbacks send this value to script.
     */
    static Map<String,String> priceMaps = new HashMap<>();
    static Map<String,String> currencyMaps = new HashMap<>();
    /**
     * Holds every product id from m_npayidmap, flattened by initProductId and passed to the
     * billing helper as in-app SKUs.
     */
    static List<String> productidvec = new ArrayList<String>();

    private PayManager() {
    }

    private static PayManager instance = null;
    /**
     * Holds the id from the latest buyProduct call. The cancel, fail and error callbacks carry no
     * product, so they report this one instead. It starts as "", which getID never matches, so
     * those callbacks forward nothing to script before any purchase has started.
     */
    static String curbuyproductid = "";
    /**
     * Creates the single instance lazily, checking once, then again under the class lock. The
     * static result handlers use it only to reach getID.
     */
    public static PayManager getInstance() {

        if (null == instance) {
            synchronized (PayManager.class) {
                if (null == instance) {
                    instance = new PayManager();
                }
            }
        }

        return instance;
    }

    /**
     * Appends every id from the table and does not clear the list first. Key order follows HashMap
     * iteration, which is unspecified, but ids under one key keep their array order.
     */
    public void initProductId()
    {
        Object [] keysObj = m_npayidmap.keySet().toArray();
        for (Object obj : keysObj) {
            String[] purarr = m_npayidmap.get(obj);
            for(String pid : purarr)
            {
                productidvec.add(pid);
            }
        }
    }
    /**
     * Empty, so no subscription SKUs are set on the billing helper.
     */
    String[] subsSKUS = {};
    /**
     * Stores the activity, builds the product list, then the verifier, then the billing helper.
     * The verifier must exist first because setAutoVerifyPurchase receives it.
     */
    public void onCreate(Activity act)
    {
        mActivity = act;
        initProductId();

        verifyPurchaseUtil = VerifyPurchaseUtil.getInstance()
            .setOnVerifyPurchaseListener(new VerifyPurchaseUtil.OnVerifyPurchaseListener() {
                @Override
                public void onVerifyFinish(GooglePurchase googlePurchase) {
                    log("onVerifyFinish : " + googlePurchase.getPrice());
                    log("&&&&&&&&&->onVerifyFinish 订单号："+googlePurchase.getOrderId());
                    String nproductid = googlePurchase.getProductId();
                    String norderid = googlePurchase.getOrderId();
                    String npurtoken = googlePurchase.getPurchaseToken();
                    int nstat = googlePurchase.getPurchaseState();

                    // These defaults apply when no query result has arrived for this id. Otherwise
                    // nprice is the micros string from priceMaps, for example "990000", and
                    // ncurrency is the store currency code.
                    String nprice = "1";
                    String ncurrency = "unknow";
                    if(priceMaps.containsKey(nproductid))
                    {
                        nprice = priceMaps.get(nproductid);
                    }
                    if(currencyMaps.containsKey(nproductid))
                    {
                        ncurrency = currencyMaps.get(nproductid);
                    }
                    // 状态 0 和 2 视为验证通过，1 视为验证失败，其他状态不处理
                    switch (nstat)
                    {
                        case 0:
                        {
                            verifyOkFinish(nproductid,norderid,npurtoken,nstat,nprice,ncurrency);
                        }
                        break;
                        case 1:
                        {
                            verifyFailFinish(nproductid,norderid,npurtoken,nstat,nprice,ncurrency);
                        }
                        break;
                        case 2:
                        {
                            verifyOkFinish(nproductid,norderid,npurtoken,nstat,nprice,ncurrency);
                        }
                        break;
                        default:
                            break;
                    }

                }

                @Override
                public void onVerifyError(int responseCode, GooglePurchase googlePurchase) {
                    // Only logged. A verification error sends nothing to script, so script gets
                    // neither verifyOkFinish nor verifyFailFinish for that order.
                    log("&&&&&&&&&->onVerifyError 订单号："+googlePurchase.getOrderId());

                }
            })

            .build(act);

        // Copies the list into an array because setInAppSKUS takes a String array.
        String[] nstrid = new String[productidvec.size()];
        for (int i = 0; i < nstrid.length; i++) {
            nstrid[i] = productidvec.get(i);
        }

        googleBillingUtil = GoogleBillingUtil.getInstance()
            .setDebugAble(false)

            .setAutoVerifyPurchase(verifyPurchaseUtil)//自动验证购买的商品

            .setInAppSKUS(nstrid)//一次性商品的SkuDetails

            .setSubsSKUS(subsSKUS)//订阅商品的SkuDetails

            .setAutoConsumeAsync(true)//消耗掉一次性购买的商品

            .setOnStartSetupFinishedListener(new GoogleBillingUtil.OnStartSetupFinishedListener() {
                @Override
                public void onSetupSuccess() {
                    //启动链接成功
                    log("onSetupSuccess");
                }

                @Override
                public void onSetupFail(int responseCode) {
                    //启动链接失败
                    log("onSetupFail " + responseCode);
                }

                @Override
                public void onSetupError() {
                    //启动链接连接错误
                    log("onSetupError ");

                }
            })
            .setOnQueryFinishedListener(new GoogleBillingUtil.OnQueryFinishedListener() {
                @Override
                public void onQuerySuccess(String skuType, List<GoogleDetails> list) {
                    log("&&&&&&&&&->onQuerySuccess skuType= " + skuType);
                    toast("PayManager onQuerySuccess skuType= " + skuType);

                    // A null or empty result returns before touching the maps, so prices from an
                    // earlier query are kept.
                    if (list == null || list.isEmpty()) {
                        return;
                    }

                    for (GoogleDetails details :
                            list) {
                        String des = "onQuerySuccess details: sku = " + details.getProductId() + "\n";
                        toast(des);
                        des += " type= " + details.getType() + "\n";
                        des += " price= " + details.getFormattedPrice() + "\n";
                        des += " getPriceCurrencyCode= " + details.getPriceCurrencyCode() + "\n";
                        des += " AmountMicros= " + details.getPriceAmountMicros() + "\n";
                        des += " getTitle= " + details.getTitle() + "\n";
                        String nproductid = details.getProductId();
                        long nprice = details.getPriceAmountMicros();
                        String ncurrencyCode = details.getPriceCurrencyCode();

                        String nactprice = details.getFormattedPrice();
                        // Converts micros to units. For example, 990000 / 1000000.0 is 0.99, and
                        // concatenating it with "" stores "0.99" in actpriceNumMaps.
                        double nnumprice = nprice/1000000.0;

                        // Writes all four maps under the same id, so the price getters and the
                        // callbacks see consistent values for a product once a query has returned
                        // it.
                        priceMaps.put(nproductid,""+nprice);
                        currencyMaps.put(nproductid,ncurrencyCode);
                        actpriceMaps.put(nproductid,nactprice);
                        actpriceNumMaps.put(nproductid,""+nnumprice);
                        log("&&&&&&&&&->des="+des);
                        log("&&&&&&&&&->nactprice="+nactprice);
                        log("&&&&&&&&&->nnumprice="+nnumprice);
                    }
                }

                @Override
                public void onQueryFail(int responseCode, String skuType, List<GoogleDetails> list) {
                    //查询商品失败
                    log("&&&&&&&&&->onQueryFail skuType= " + skuType + "; responseCode= " + responseCode);
                    toast("PayManager onQueryFail skuType= " + skuType);
                }

                @Override
                public void onQueryError() {
                    log("&&&&&&&&&->onQueryError");
                    toast("PayManager onQueryError ");
                }
            })
            .setOnQueryUnConsumeOrderListener(new GoogleBillingUtil.OnQueryUnConsumeOrderListener() {
                // Results of the unconsumed-order query are ignored.
                @Override
                public void onQueryUnConsumeFail(int i, String s) {
                }

                @Override
                public void onQueryUnConsumeSuccess(int responseCode, List<GooglePurchase> list) {
                }
            })
            .setOnPurchaseFinishedListener(new GoogleBillingUtil.OnPurchaseFinishedListener() {
                @Override
                public void onPurchaseCompleted(int responseCode, Purchase purchase) {
                    //购买完成
                    List<String> skus = purchase.getProducts();
                    // A purchase with no products returns without notifying script.
                    if (skus.isEmpty()) {
                        return;
                    }
                    // Only the first product of the purchase is reported. Price and currency fall
                    // back to "1" and "unknow" as in onVerifyFinish.
                    String nproductid = skus.get(0);
                    String norderid = purchase.getOrderId();
                    String npurtoken = purchase.getPurchaseToken();
                    int nstat = purchase.getPurchaseState();
                    String nprice = "1";
                    String ncurrency = "unknow";
                    if(priceMaps.containsKey(nproductid))
                    {
                        nprice = priceMaps.get(nproductid);
                    }
                    if(currencyMaps.containsKey(nproductid))
                    {
                        ncurrency = currencyMaps.get(nproductid);
                    }

                    log("&&&&&&&&&->"+"onPurchaseCompleted details: " + " sku= " + nproductid);
                    // Reports completion with the raw purchase state. The verification outcome
                    // reaches script separately through onVerifyFinish.
                    payOkFinish(nproductid,norderid,npurtoken,nstat,nprice,ncurrency);
                    toast("onPurchaseCompleted 购买完成 "+" id:" + nproductid);
                }

                @Override
                public void onPurchasePending(int responseCode, Purchase purchase) {
                    //订单未处理完成
                    log("&&&&&&&&&->onPurchasePending  "+purchase.getPurchaseToken());
                    List<String> skus = purchase.getProducts();

                    if (skus.isEmpty()) {
                        return;
                    }

                    // A pending purchase is only announced by toast; script is not called.
                    toast("onPurchasePending : id:" + skus.get(0));
                }


                @Override
                public void onPurchaseCanceled() {
                    //购买取消
                    log("&&&&&&&&&->onPurchaseCanceled");
                    toast("onPurchaseCanceled ");
                    // The callback has no purchase, so curbuyproductid names the product and the
                    // remaining fields are sent as "0" or 0. onPurchaseFailed and onPurchaseError
                    // below do the same.
                    payCancel(curbuyproductid, "0", "0", 0, "0", "0");

                }


                @Override
                public void onPurchaseFailed(int responseCode) {
                    //购买失败
                    log("&&&&&&&&&->onPurchaseFail responseCode: " + responseCode);
                    toast("onPurchaseFailed responseCode:" + responseCode);
                    payFail(curbuyproductid, "0", "0", 0, "0", "0");

                }
                @Override
                public void onPurchaseError(String msg) {
                    //购买出错 msg 错误信息
                    log("&&&&&&&&&->onPurchaseError "+msg);
                    toast("onPurchaseFailed msg:" + msg);
                    payError(curbuyproductid, "0", "0", 0, "0", "0");

                }
            })
            .setOnConsumeFinishedListener(new GoogleBillingUtil.OnConsumeFinishedListener() {
                // Consumption results are only logged. History and async purchase query callbacks
                // below do nothing.
                @Override
                public void onConsumeSuccess(String token) {
                    //消耗成功
                    log("&&&&&&&&&->onConsumeSuccess s: " + token);
                }

                @Override
                public void onConsumeFail(int i, String s) {
                    //消耗错误
                    log("&&&&&&&&&->onConsumeFail i: " + i + "; s= " + s);

                }

                @Override
                public void onRepeatConsume(String orderId) {
                }

            })
            .setOnQueryHistoryQurchaseListener(new GoogleBillingUtil.OnQueryHistoryQurchaseListener() {


                @Override
                public void onPurchaseHistoryResponse(String skuType, int responseCode, List<Purchase> list) {
                }
            })
            .setOnQueryPurchasesAsyncListener(new GoogleBillingUtil.OnQueryPurchasesAsyncListener() {
                @Override
                public void onQueryPurchasesAsyncCallback(String skuType, List<Purchase> purchaseList) {

                }
            })
            .build(act);

        log("&&&&&&&&&->PayManager oncreate ");
    }

    /**
     * Looks up the key's id array and starts a purchase when the index is within 0 to length minus
     * 1. An out-of-range index does nothing and sends no callback to script. For example,
     * buyProduct("RemoveAd", 0) buys the single removeads id and records it in curbuyproductid.
     */
    public static void buyProduct(String nactivitykey,int nindex)
    {
        log("&&&&&&&PayManager buyProduct activitykey = "+nactivitykey+" index ="+nindex);
        String[] nstrarr = m_npayidmap.get(nactivitykey);
        if(nindex>=0&&nindex<nstrarr.length)
        {
            String nproductid = nstrarr[nindex];
            log("&&&&&&&PayManager buyProduct nproductid ="+nproductid);
            toast("购买id:"+nproductid);
            curbuyproductid = nproductid;
            googleBillingUtil.purchaseInApp(mActivity,nproductid);
        }
    }
    /**
     * Returns the store's formatted price, or "" before the id has been queried. If the text
     * contains "US" or "us", the first two characters are dropped. For example, "US$0.99" becomes
     * "$0.99".
     */
    public static String getOnlinePrice(String productid)
    {
        if(actpriceMaps.containsKey(productid))
        {
            String nprice = actpriceMaps.get(productid);
            if(nprice.indexOf("US")!=-1||nprice.indexOf("us")!=-1)
            {
                nprice = nprice.substring(2);
            }
            return nprice;
        }
        return "";

    }


    /**
     * Finds the first digit among positions 1 to 5 and returns everything before it. Position 0 is
     * always kept. For "$0.99", position 1 is "0", so ncutlen is 2 and the result is "$". For
     * "HK$8.00", the digit is at 3, so the result is "HK$". With no digit in that range, only the
     * first character is returned.
     */
    public static String getOnlinePriceSymbol(String productid)
    {

        String nprice = getOnlinePrice(productid);
        if(nprice.length()>0)
        {
            int ncutlen = 2;
            for(int i = 1;i<=5;i++)
            {
                String nchar = nprice.substring(i,i+1);
                if(isNumeric(nchar))
                {
                    ncutlen = i+1;
                    break;
                }
            }
            return nprice.substring(0,ncutlen-1);
        }
        return "";

    }

    /**
     * Returns the decimal price string, such as "0.99", or "" when no query result exists for the
     * id.
     */
    public static String getOnlinePriceNum(String productid)
    {
        if(actpriceNumMaps.containsKey(productid))
        {
            return actpriceNumMaps.get(productid);
        }
        return "";

    }
    /**
     * Scans every key's array in map order and returns "key_index" for the first match. For
     * example, the first piggybank id gives "Pig_1", because "freepig" is at index 0. Returns the
     * literal string "null" when nothing matches, and callers test for that with equals.
     */
    public String getID(String productid)
    {
        Object [] keysObj = m_npayidmap.keySet().toArray();
        for (Object obj : keysObj) {
            String[] purarr = m_npayidmap.get(obj);
            for(int i = 0;i<purarr.length;++i)
            {
                String val = purarr[i];
                if(val.equals(productid))
                {
                    return obj+"_"+i;
                }
            }
        }
        return "null";
    }

    /**
     * Reports a completed purchase. A null or unknown id returns without calling script. Otherwise
     * the key and index from getID are sent along with the purchase details.
     */
    public static void payOkFinish(String productid,String orderid,String purtoken,int stat,String nprice,String ncurrency) {
        log("&&&&&payOk productid = "+productid);
        if(productid == null)
        {
            return;
        }
        String nstr = getInstance().getID(productid);
        if(nstr.equals("null"))
        {
            return;
        }

        // The split yields exactly two parts because no key contains an underscore and the index
        // is a plain number.
        String[] ss = nstr.split("_");
        String activitykey = ss[0];
        String indexstr = ss[1];

        // Posts the script call to the engine's GL thread instead of running it on the thread the
        // billing callback arrived on. The captured locals are effectively final, as the anonymous
        // class requires.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Js.callfunc("lgCallJs.payOkFinish",activitykey,indexstr,productid,orderid,purtoken,stat,nprice,ncurrency);
            }
        });

    }
    /**
     * Reached for purchase states 0 and 2 from onVerifyFinish. It uses the same lookup and
     * GL-thread dispatch as payOkFinish.
     */
    public static void verifyOkFinish(String productid,String orderid,String purtoken,int stat,String nprice,String ncurrency) {
        log("&&&&&verifyOkFinish productid = "+productid);
        if(productid == null)
        {
            return;
        }
        String nstr = getInstance().getID(productid);
        if(nstr.equals("null"))
        {
            return;
        }
        String[] ss = nstr.split("_");
        String activitykey = ss[0];
        String indexstr = ss[1];
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Js.callfunc("lgCallJs.verifyOkFinish",activitykey,indexstr,productid,orderid,purtoken,stat,nprice,ncurrency);
            }
        });

    }

    /**
     * Reached for purchase state 1 from onVerifyFinish. It forwards the same fields to
     * lgCallJs.verifyFailFinish.
     */
    public static void verifyFailFinish(String productid,String orderid,String purtoken,int stat,String nprice,String ncurrency) {
        log("&&&&&verifyFailFinish productid = "+productid);
        if(productid == null)
        {
            return;
        }
        String nstr = getInstance().getID(productid);
        if(nstr.equals("null"))
        {
            return;
        }
        String[] ss = nstr.split("_");
        String activitykey = ss[0];
        String indexstr = ss[1];
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Js.callfunc("lgCallJs.verifyFailFinish",activitykey,indexstr,productid,orderid,purtoken,stat,nprice,ncurrency);
            }
        });

    }

    /**
     * Toasts before the null check, so the toast appears even when the id is unknown. With the
     * values from onPurchaseFailed, script receives "0" for order, token, price and currency, and
     * 0 for state.
     */
    public static void payFail(String productid,String orderid,String purtoken,int stat,String nprice,String ncurrency) {
        log("&&&&&payFail productid = "+productid);
        toast("Pay Fail");
        if(productid == null)
        {
            return;
        }
        String nstr = getInstance().getID(productid);
        if(nstr.equals("null"))
        {
            return;
        }
        String[] ss = nstr.split("_");
        String activitykey = ss[0];
        String indexstr = ss[1];
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Js.callfunc("lgCallJs.payFail",activitykey,indexstr,productid,orderid,purtoken,stat,nprice,ncurrency);
            }
        });

    }

    /**
     * Forwards a cancel for the product in curbuyproductid. It is skipped when that id is "" or
     * not in the table.
     */
    public static void payCancel(String productid,String orderid,String purtoken,int stat,String nprice,String ncurrency) {
        log("&&&&&payCancel productid = "+productid);
        toast("pay Cancel");
        if(productid == null)
        {
            return;
        }
        String nstr = getInstance().getID(productid);
        if(nstr.equals("null"))
        {
            return;
        }
        String[] ss = nstr.split("_");
        String activitykey = ss[0];
        String indexstr = ss[1];
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Js.callfunc("lgCallJs.payCancel",activitykey,indexstr,productid,orderid,purtoken,stat,nprice,ncurrency);
            }
        });

    }
    /**
     * Forwards a billing error to lgCallJs.payError, with the same lookup and skips as payCancel.
     */
    public static void payError(String productid,String orderid,String purtoken,int stat,String nprice,String ncurrency) {
        log("&&&&&payError productid = "+productid);
        toast("pay Error");
        if(productid == null)
        {
            return;
        }
        String nstr = getInstance().getID(productid);
        if(nstr.equals("null"))
        {
            return;
        }
        String[] ss = nstr.split("_");
        String activitykey = ss[0];
        String indexstr = ss[1];
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Js.callfunc("lgCallJs.payError",activitykey,indexstr,productid,orderid,purtoken,stat,nprice,ncurrency);
            }
        });

    }

    /**
     * Returns whether the whole string matches the pattern. Here it is only called with
     * one-character strings, so it is true only for a digit from 0 to 9.
     */
    public  static boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("^[0-9]+(.[0-9]+)?$");
        Matcher isNum = pattern.matcher(str);
        if (isNum.matches()) {
            return true;
        }
        return false;
    }


    /**
     * Both bodies are empty, so every log and toast call in this class has no effect.
     */
    public  static void log(String str) {
    }
    public  static void toast(String str) {
    }

}
