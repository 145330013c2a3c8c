/*
 * Feeds one fixed category list through CategoryConverter, built with different Builder switches,
 * and compares a compact rendering of the result: each category id followed by its subcategory ids
 * in output order. The JSON lists the categories out of order (B order 2, A order 1, C order 3).
 * Its subcategories each trip one filter through their order, live flag, type id or device list.
 * The unfiltered case shows that converting sorts both categories and subcategories by their order
 * field.
 */
package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.data.CategoryData;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class CategoryConverterTest {

    /**
     * Reuses the id as the name, and writes every field, including the numeric ones, as a JSON
     * string.
     */
    private static String subcategory(String id, String order, String live, String type, String devices) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"order\":\"" + order + "\",\"live\":\"" + live
                + "\",\"subcategory_type_id\":\"" + type + "\",\"Device\":[" + devices + "]}";
    }

    /**
     * a-dead is not live, a-iphone lists only iphone, a-unknown has type 99, a-radar has type 30,
     * and a-live spells Android with a capital letter. Category B is itself not live, and C holds
     * only a dead subcategory.
     */
    private static final String CATEGORIES = "["
            + "{\"id\":\"B\",\"order\":\"2\",\"live\":\"0\",\"subcategories\":[" + subcategory("b1", "1", "1", "1", "\"android\"") + "]},"
            + "{\"id\":\"A\",\"order\":\"1\",\"live\":\"1\",\"subcategories\":["
            + subcategory("a-radar", "5", "1", "30", "\"android\"") + ","
            + subcategory("a-live", "1", "1", "1", "\"Android\",\"iphone\"") + ","
            + subcategory("a-dead", "2", "0", "1", "\"android\"") + ","
            + subcategory("a-iphone", "3", "1", "1", "\"iphone\"") + ","
            + subcategory("a-unknown", "4", "1", "99", "\"android\"") + "]},"
            + "{\"id\":\"C\",\"order\":\"3\",\"live\":\"1\",\"subcategories\":[" + subcategory("c-dead", "1", "0", "2", "\"android\"") + "]}]";

    private static String convert(CategoryConverter.Builder builder) {
        // The data is parsed again on every call, so each Builder converts fresh CategoryData
        // objects.
        List<CategoryData> data = OkUtil.gson().fromJson(CATEGORIES, new TypeToken<List<CategoryData>>() { }.getType());
        List<String> names = new ArrayList<>();
        for (Category category : builder.build().convert(data)) {
            List<String> subcategories = new ArrayList<>();
            for (Subcategory subcategory : category.getSubcategories()) {
                subcategories.add(subcategory.getId());
            }
            // List.toString supplies the bracketed, comma-separated form the expectations use.
            names.add(category.getId() + subcategories);
        }
        return String.join(" ", names);
    }

    @Test
    public void eachFilterDropsWhatItNames() {
        assertEquals("A[a-live, a-dead, a-iphone, a-unknown, a-radar] B[b1] C[c-dead]", convert(new CategoryConverter.Builder()));
        // filterDead drops category B (live 0) and the dead subcategories, but C stays as an empty
        // category.
        assertEquals("A[a-live, a-iphone, a-unknown, a-radar] C[]", convert(new CategoryConverter.Builder().filterDead(true)));
        // filterEmpty then removes the now-empty C.
        assertEquals("A[a-live, a-iphone, a-unknown, a-radar]", convert(new CategoryConverter.Builder().filterDead(true).filterEmpty(true)));
        // Device matching ignores case: a-live lists Android and still passes the android filter,
        // so only a-iphone goes.
        assertEquals("A[a-live, a-dead, a-unknown, a-radar] B[b1] C[c-dead]", convert(new CategoryConverter.Builder().filterDeviceTypes("android")));
        assertEquals("A[a-live, a-dead, a-iphone, a-radar] B[b1] C[c-dead]", convert(new CategoryConverter.Builder().filterUnknown(true)));
        // Only the type-30 subcategory, a-radar, is dropped.
        assertEquals("A[a-live, a-dead, a-iphone, a-unknown] B[b1] C[c-dead]", convert(new CategoryConverter.Builder().filterUnsupportedRadar(true)));
        // Only a-live and a-iphone list iphone. B and C stay in place though empty, because
        // filterEmpty is off.
        assertEquals("A[a-live, a-iphone] B[] C[]", convert(new CategoryConverter.Builder().filterDeviceTypes("IPHONE")));
    }
}
