package com.evvirio.impl.util;

public final class CardUrls {
    private static String greetingCardUrl = "http://nfc.cards.example/app/greetingcard/";
    private static String greetingCardUrlAlt = "http://nfc.cards.example/app/greetingcard/";
    private static String greetingCardUrlAlt2 = "http://nfc.cards.example/app/greetingcard/";
    private static String nameCardUrl = "http://nfc.cards.example/app/namecard/";
    private static String petCardUrl = "http://nfc.cards.example/app/petcard/";
    private static String growingUrl = "http://nfc.cards.example/app/growing/";
    private static String memoCardUrl = "http://nfc.cards.example/app/memocard/";
    private static String schoolUrl = "http://nfc.cards.example/app/school/";
    private static String giftUrl = "http://nfc.cards.example/app/gift/";
    private static String medicineUrl = "http://nfc.cards.example/app/medicine/";
    private static String blessingUrl = "http://nfc.cards.example/app/blessing/";
    private static String vipCardUrl = "http://nfc.cards.example/app/vipcard/";

    public static String urlForType(int i) {
        switch (i) {
            case 1:
                return nameCardUrl;
            case 257:
                return vipCardUrl;
            case 513:
                return greetingCardUrl;
            case 514:
                return greetingCardUrlAlt;
            case 515:
                return greetingCardUrlAlt2;
            case 769:
                return petCardUrl;
            case 770:
                return growingUrl;
            case 1025:
                return memoCardUrl;
            case 1026:
                return schoolUrl;
            case 1282:
                return giftUrl;
            case 1283:
                return medicineUrl;
            case 1537:
                return blessingUrl;
            default:
                return null;
        }
    }
}
