/*
 * Implements CardManager over files kept by CardStorage: each card has an .ini file named by its
 * card number in the ini directory, plus a card directory of data files. Lookup, count and listing
 * scan the ini directory, adding delegates to CardStorage.saveCard, and removal deletes the card
 * directory's files, then the directory, then the .ini file. The stored Context is passed to every
 * CardStorage call, and it stays null until initContext receives a non-null object.
 */
package com.evvirio.impl.cache;

import android.content.Context;

import com.evvirio.impl.card.NfcCard;
import com.evvirio.iot.card.Card;
import com.evvirio.iot.card.CardFile;
import com.evvirio.iot.card.CardIdentifier;
import com.evvirio.iot.card.CardManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class CardManagerImpl
  implements CardManager
{
  private Context context;
  
  @Override
  public final void initContext(Object context)
  {
    // A null argument is ignored, so any earlier context is kept.
    if (context == null) {
      return;
    }
    this.context = ((Context)context);
  }
  
  @Override
  public final Card getCard(CardIdentifier cardIdentifier)
  {
    return null;
  }
  
  @Override
  public final Card getCard(String cardNumber)
  {
    if (cardNumber == null) {
      return null;
    }
    // The directory string and the number are joined with no separator, so the path from
    // CardStorage.getIniDir is expected to end with one.
    File iniFile = new File(CardStorage.getIniDir(this.context) + cardNumber + ".ini");
    if (!iniFile.exists()) {
      return null;
    }
    return CardStorage.readCard(iniFile);
  }
  
  @Override
  public final int getCardCount()
  {
    File iniFile = new File(CardStorage.getIniDir(this.context));
    if (!iniFile.exists()) {
      return 0;
    }
    // Counts every entry in the ini directory, whether or not it is a card file.
    return iniFile.listFiles().length;
  }
  
  @Override
  public final List<Card> getCardList()
  {
    List<Card> cards = new ArrayList();
    File iniFile = new File(CardStorage.getIniDir(this.context));
    if (!iniFile.exists()) {
      return cards;
    }
    for (File file : iniFile.listFiles())
    {
      NfcCard card = CardStorage.readCard(file);
      if (card != null)
      {
        // size adds the on-disk byte sizes of the card's files, and length adds the lengths the
        // card records for them. For two files of 100 and 60 bytes recorded as 90 and 50,
        // fileAmount is 160 and fileLength is 140.
        int size = 0;
        int length = 0;
        for (int i = 0; i < card.listFile().size(); i++)
        {
          CardFile cardFile = card.listFile().get(i);
          size = (int)(size + cardFile.getFile().length());
          length += cardFile.getLength();
        }
        card.setFileAmount(size);
        card.setFileLength(length);
        cards.add(card);
      }
    }
    return cards;
  }
  
  @Override
  public final void clearCache()
  {
    CardStorage.clearCache(this.context);
  }
  
  @Override
  public final void setCacheSize(int i) {}
  
  @Override
  public final void addCard(Card card)
  {
    if (card == null) {
      return;
    }
    // The cast requires an NfcCard; any other Card implementation throws ClassCastException.
    CardStorage.saveCard(this.context, (NfcCard)card);
  }
  
  @Override
  public final void removeCard(Card card)
  {
    if (card == null) {
      return;
    }
    if (card.getId() == null) {
      return;
    }
    File file = new File(CardStorage.getCardDir(this.context, card.getId()));
    File[] files = file.listFiles();
    // listFiles returns null when the directory is missing. The files are deleted first because
    // File.delete fails on a directory that is not empty.
    if (files != null) {
      for (File file2 : files) {
        file2.delete();
      }
    }
    file.delete();
    File ini = new File(CardStorage.getIniDir(this.context) + card.getId() + ".ini");
    if (ini.exists()) {
      ini.delete();
    }
  }
}
