/*
 * Keeps per-order state in the shared cache under keys made of a fixed prefix plus the bill
 * number, and every write uses the same lifetime from getOrderCacheTime. Each bill has four
 * separate entries: the current scene, a random-pop record tied to a caller-supplied hash, an
 * active-gain marker, and a finished-gain scene. The set, clear and get methods of each pair only
 * touch their own prefix. The two exceptions are clearOrderScene, which also drops the finish
 * entry, and finishOrderClean, which removes only the random-pop record.
 */
package com.calnotor.omp.event.calc;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.cache.CacheUtils;

import java.util.Random;

import org.springframework.util.StringUtils;

/**
 * 订单场景缓存工具类
 */
public class OrderSceneUtils {

    /**
     * Returns 14400 (4 * 60 * 60), and every put in this class passes this value as the entry
     * lifetime.
     */
    protected static int getOrderCacheTime() {
        return 4 * 60 * 60;
    }

    public static void setOrderScene(String billno, String scene) {
        CacheUtils.getCacheUtils().putData("OMP:SCENE:".concat(billno), scene, getOrderCacheTime());
    }

    public static void clearOrderScene(String billno) {
        CacheUtils.getCacheUtils().deleteData("OMP:SCENE:".concat(billno));
        // Clearing the scene also removes the FINISH entry, so getGainFinish returns null for this
        // bill afterwards.
        clearGainFinish(billno);
    }

    public static String getOrderCurrentScene(String billno) throws Exception {
        String cachekey = "OMP:SCENE:".concat(billno);
        Object flag = CacheUtils.getCacheUtils().getData(cachekey);
        if (!StringUtils.isEmpty(flag))
            return (String) flag;

        // On a miss it waits a random 0 to 299 ms and reads once more, so a scene written
        // meanwhile by another caller can still be picked up. A second miss gives null, and
        // Thread.sleep's InterruptedException is why the method declares throws Exception.
        int random = new Random().nextInt(300);
        Thread.sleep(random);

        flag = CacheUtils.getCacheUtils().getData(cachekey);
        if (StringUtils.isEmpty(flag)) {
            return null;
        }
        return (String) flag;
    }

    /**
     * 清除订单临时数据
     * 
     * @param billno
     */
    public static void finishOrderClean(String billno) {
        clearOrderRandomPop(billno);
    }

    public static void setOrderRandomPop(String billno, Object hash, int hitline, double popje) {
        JSONObject json = new JSONObject();
        // The hash is stored through String.valueOf, which turns a null hash into "null".
        // getOrderRandomPop compares it the same way.
        json.put("hash", String.valueOf(hash));
        json.put("hitline", hitline);
        json.put("popje", popje);
        CacheUtils.getCacheUtils().putData("OMP:RANDOM:".concat(billno), json, getOrderCacheTime());
    }

    public static void clearOrderRandomPop(String billno) {
        CacheUtils.getCacheUtils().deleteData("OMP:RANDOM:".concat(billno));
    }

    public static JSONObject getOrderRandomPop(String billno, Object hash) {
        Object flag = CacheUtils.getCacheUtils().getData("OMP:RANDOM:".concat(billno));
        if (flag == null) {
            return null;
        }
        JSONObject json = (JSONObject) flag;
        // A record whose stored hash differs from the caller's is deleted and null is returned, so
        // later reads miss until setOrderRandomPop writes again.
        if (!String.valueOf(hash).equals(json.getString("hash"))) {
            clearOrderRandomPop(billno);
            return null;
        }
        return json;
    }

    public static void setGainActive(String billno) {
        CacheUtils.getCacheUtils().putData("OMP:ACTIVE:".concat(billno), "GAINACTIVE", getOrderCacheTime());
    }

    public static void clearGainActive(String billno) {
        CacheUtils.getCacheUtils().deleteData("OMP:ACTIVE:".concat(billno));
    }

    public static boolean existGainActiveProcess(String billno) {
        Object flag = CacheUtils.getCacheUtils().getData("OMP:ACTIVE:".concat(billno));
        // StringUtils.isEmpty treats both null and "" as absent, so only a non-empty marker counts
        // as active.
        if (StringUtils.isEmpty(flag))
            return false;
        else
            return true;
    }

    public static void setGainFinish(String billno, String scene) {
        CacheUtils.getCacheUtils().putData("OMP:FINISH:".concat(billno), scene, getOrderCacheTime());
    }

    public static void clearGainFinish(String billno) {
        CacheUtils.getCacheUtils().deleteData("OMP:FINISH:".concat(billno));
    }

    public static String getGainFinish(String billno) {
        Object flag = CacheUtils.getCacheUtils().getData("OMP:FINISH:".concat(billno));
        if (StringUtils.isEmpty(flag)) {
            return null;
        }
        return (String) flag;
    }
}
