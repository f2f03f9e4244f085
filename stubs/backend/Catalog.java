package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The small data the stand-in backend holds and shows: operators, prefixes, banks, data packages,
 * charities, insurance lists, anti-virus licences, levels with their rewards, mana codes, help
 * items and vouchers. Each Backend has its own copy, since reward stocks change as users win.
 */
class Catalog {
    static final String[][] OPERATORS = {{"MTN", "ایرانسل"}, {"MCI", "همراه اول"}, {"RIGHTEL", "رایتل"}};
    /** Operator code (1 MTN, 2 MCI, 3 RIGHTEL) → its 4-digit prefixes. */
    static final String[] PREFIXES = {"0901 0902 0903 0904 0905 0930 0933 0935 0936 0937 0938 0939",
            "0910 0911 0912 0913 0914 0915 0916 0917 0918 0919 0990 0991", "0920 0921 0922"};

    final List<Map<String, Object>> provinces = List.of(
            province(8, "تهران", "تهران", "شمیرانات", "ری"),
            province(4, "اصفهان", "اصفهان", "کاشان"),
            province(7, "فارس", "شیراز", "مرودشت"));
    final List<Map<String, Object>> banks = List.of(map("name", "ملی", "logo", "ic_603799"),
            map("name", "ملت", "logo", "ic_610433"), map("name", "صادرات", "logo", "ic_603769"),
            map("name", "تجارت", "logo", "ic_627353"), map("name", "سامان", "logo", "ic_621986"),
            map("name", "پاسارگاد", "logo", "ic_502229"));
    final List<Map<String, Object>> products = new ArrayList<>();
    /** The entry at index 5 carries the options that MahakFragment lists. */
    final List<Map<String, Object>> charities = List.of(charity(1, "کمیته امداد"), charity(2, "بهزیستی"),
            charity(3, "خیریه کهریزک"), charity(4, "انجمن حمایت از بیماران کلیوی"), charity(5, "بنیاد نیکوکاری"),
            charity(6, "محک", charity(61, "درمان کودکان"), charity(62, "خرید دارو"), charity(63, "تجهیزات بیمارستان"),
                    charity(64, "پژوهش"), charity(65, "حمایت از خانواده‌ها")),
            charity(7, "آبشار عاطفه‌ها"));
    final List<Map<String, Object>> countries = List.of(country(1, "ترکیه", 1), country(2, "امارات", 1),
            country(3, "گرجستان", 1), country(4, "آلمان", 2), country(5, "فرانسه", 2), country(6, "ژاپن", 3),
            country(7, "کانادا", 3));
    final List<Map<String, Object>> durations = new ArrayList<>();
    final List<Map<String, Object>> commitments = List.of(map("value", 10000, "currency_code", "EUR"),
            map("value", 30000, "currency_code", "EUR"), map("value", 50000, "currency_code", "EUR"));
    /** Insurers: name and the rial price of one day per 10,000 EUR of commitment in zone 1. */
    final Object[][] insurers = {{1, "بیمه آسیا", 30000}, {2, "بیمه پارسیان", 34000}, {3, "بیمه سامان", 38000}};
    final List<Map<String, Object>> licences = List.of(
            map("code", "AV-1U-1Y", "productName", "آنتی‌ویروس یک کاربر یک‌ساله", "price", 1500000),
            map("code", "AV-3U-1Y", "productName", "آنتی‌ویروس سه کاربر یک‌ساله", "price", 3500000),
            map("code", "AV-5U-2Y", "productName", "آنتی‌ویروس پنج کاربر دوساله", "price", 9000000));
    /** Levels by the score earned in total: min to max; exit_score is the price of one slot draw. */
    final List<Map<String, Object>> levels = List.of(level(1, "برنزی", 0, 100, 10), level(2, "نقره‌ای", 100, 300, 30),
            level(3, "طلایی", 300, 1000, 60), level(4, "الماس", 1000, 1000000, 100));
    final List<Map<String, Object>> rewards = new ArrayList<>();
    /** Mana code → id of the reward it gives. */
    final Map<String, Long> manaCodes = Map.of("MANA100", 101L, "MANA200", 102L, "MANAGIFT", 103L);
    /** Help items: title, text and the level from which the item shows. */
    final Object[][] help = {{"پرداخت", "با هر پرداخت موفق ۱۰ امتیاز می‌گیرید.", 1},
            {"دعوت از دوستان", "با فعال شدن هر دوست دعوت‌شده ۲۰ امتیاز می‌گیرید.", 1},
            {"گردونه شانس", "در هر سطح با امتیاز خود گردونه را بچرخانید.", 1},
            {"جوایز ویژه", "جوایز ویژه از سطح طلایی باز می‌شوند.", 3}};
    /** Voucher code → discount in rial, usable once by each user. */
    final Map<String, Long> vouchers = Map.of("MANA5000", 50000L, "MANA10000", 100000L);

    Catalog() {
        long id = 1;
        // Packages: days, gigabytes, price in rial (credit; bolt_on_cost adds 9% tax) and SIM type.
        for (int operator = 0; operator < 3; operator++) {
            for (Object[] pack : new Object[][]{{1, 1, 50000, "all"}, {7, 3, 150000, "all"}, {30, 10, 400000, "pre-paid"},
                    {30, 12, 400000, "post-paid"}, {90, 30, 1000000, "all"}, {365, 100, 3000000, operator == 2 ? "data" : "all"}}) {
                String title = pack[1] + " گیگابایت " + pack[0] + " روزه";
                products.add(map("id", id++, "title", title, "description", OPERATORS[operator][1] + " - " + title,
                        "credit", String.valueOf(pack[2]), "bolt_on_cost", String.valueOf((int) pack[2] * 109 / 100), "duration", pack[0], "type", pack[3],
                        "operator", map("title", OPERATORS[operator][0], "title_farsi", OPERATORS[operator][1])));
            }
        }
        int durationId = 1;
        for (int days : new int[]{7, 15, 31, 45, 92, 180, 365}) {
            durations.add(map("id", durationId++, "title", days + " روز", "days", days));
        }
        String[][] names = {{"شارژ ۱۰ هزار تومانی", "CHARGE"}, {"۲۰ امتیاز", "SCORE"}, {"کیف پول", "PRODUCT"},
                {"شارژ ۲۰ هزار تومانی", "CHARGE"}, {"۵۰ امتیاز", "SCORE"}, {"هدفون", "PRODUCT"},
                {"شارژ ۵۰ هزار تومانی", "CHARGE"}, {"۱۰۰ امتیاز", "SCORE"}, {"ساعت هوشمند", "PRODUCT"},
                {"شارژ ۱۰۰ هزار تومانی", "CHARGE"}, {"۲۰۰ امتیاز", "SCORE"}, {"تبلت", "PRODUCT"}};
        for (int i = 0; i < names.length; i++) {
            rewards.add(reward(i + 1, names[i][0], names[i][1], i / 3 + 1, 20 - 4 * (i / 3)));
        }
        rewards.add(reward(101, "۳۰ امتیاز", "SCORE", -1, 1000));
        rewards.add(reward(102, "شارژ ۱۰ هزار تومانی", "CHARGE", -1, 1000));
        rewards.add(reward(103, "بلیت سینما", "PRODUCT", -1, 100));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A reward; its value (the score of a SCORE, the thousand tomans of a CHARGE) is the number in its name. */
    private static Map<String, Object> reward(long id, String name, String type, int levelId, int count) {
        return map("id", id, "name", name, "description", name, "image_id", "reward" + id, "total_count", count,
                "remaining_count", count, "visibility", true, "reward_type", type, "levelId", levelId,
                "value", Long.parseLong(persianDigits(name)));
    }

    private static String persianDigits(String text) {
        StringBuilder digits = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= '۰' && c <= '۹') digits.append((char) ('0' + c - '۰'));
        }
        return digits.length() == 0 ? "0" : digits.toString();
    }

    private static Map<String, Object> province(int id, String name, String... cities) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < cities.length; i++) list.add(map("id", id * 10 + i + 1, "name", cities[i]));
        return map("id", id, "name", name, "cities", list);
    }

    private static Map<String, Object> charity(int id, String title, Object... options) {
        return map("id", id, "title", title, "options", List.of(options));
    }

    private static Map<String, Object> country(int id, String name, int zone) {
        return map("id", id, "name", name, "title", name, "zone", zone);
    }

    private static Map<String, Object> level(int id, String name, int min, int max, int exitScore) {
        return map("id", id, "name", name, "min_score", min, "max_score", max, "exit_score", exitScore,
                "allowed_usage_count", 5, "hidden", false);
    }
}
