/*
 * Maps card type constants to base URLs on a single host. The birthday, wedding and Christmas
 * types share one URL. Any other type yields null, which CardFileWriterImpl takes as the signal to
 * upload the packed plan directly instead of starting a URL transfer.
 */
package com.evvirio.impl.util;

import com.evvirio.iot.card.Card;

public final class CardUrls {
    private static String birthdayUrl = "http://nfc.cards.example/app/greetingcard/";
    private static String weddingUrl = "http://nfc.cards.example/app/greetingcard/";
    private static String christmasUrl = "http://nfc.cards.example/app/greetingcard/";
    private static String nameCardUrl = "http://nfc.cards.example/app/namecard/";
    private static String petCardUrl = "http://nfc.cards.example/app/petcard/";
    private static String growingUrl = "http://nfc.cards.example/app/growing/";
    private static String memoCardUrl = "http://nfc.cards.example/app/memocard/";
    private static String schoolUrl = "http://nfc.cards.example/app/school/";
    private static String giftUrl = "http://nfc.cards.example/app/gift/";
    private static String medicineUrl = "http://nfc.cards.example/app/medicine/";
    private static String blessingUrl = "http://nfc.cards.example/app/blessing/";
    private static String vipCardUrl = "http://nfc.cards.example/app/vipcard/";

    /**
     * Returns null for any type not listed, including every value the switch does not match.
     */
    public static String urlForType(int type) {
        switch (type) {
            case Card.TYPE_NAME_CARD:
                return nameCardUrl;
            case Card.TYPE_VIP_CARD:
                return vipCardUrl;
            case Card.TYPE_BIRTHDAY_CARD:
                return birthdayUrl;
            case Card.TYPE_WEDDING_CARD:
                return weddingUrl;
            case Card.TYPE_CHRISTMAS_CARD:
                return christmasUrl;
            case Card.TYPE_PET_CARD:
                return petCardUrl;
            case Card.TYPE_GROWING_CARD:
                return growingUrl;
            case Card.TYPE_MEMO_CARD:
                return memoCardUrl;
            case Card.TYPE_SCHOOL_CARD:
                return schoolUrl;
            case Card.TYPE_GIFT_CARD:
                return giftUrl;
            case Card.TYPE_MEDICINE_CARD:
                return medicineUrl;
            case Card.TYPE_BLESSING_CARD:
                return blessingUrl;
            default:
                return null;
        }
    }
}
