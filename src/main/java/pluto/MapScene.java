/*
 * Shows NPC conversation text in a bottom panel and steps through it with the confirm keys,
 * optionally with a yes/no or shop menu. loadPage fills lines with one page of the script. Each
 * line starts with a six-character header that handleIntroKey parses into mode, nextLine and
 * portrait, and render draws only the text after it. handleKey dispatches on mode, and both menu
 * handlers share selectedIndex. When a conversation ends, game.stage and npcKind decide whether a
 * scripted event, a one-monster battle or the ending follows.
 */
package pluto;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MapScene {
  /**
   * Current script page. Entries past the last stored line stay null, and it is null while a page
   * loads.
   */
  String[] lines = null;
  /**
   * 0 shows plain text, 1 adds the yes/no menu and 2 adds the shop menu; the value is the header's
   * first digit minus one.
   */
  int mode;

  int currentLine;

  /**
   * Index of the line that confirm shows next. 0 means the next confirm ends the conversation, so
   * a header next-line field of 001 closes the talk.
   */
  int nextLine;

  /**
   * Together with game.stage, picks which scripted event or battle runs when the conversation
   * ends.
   */
  int npcKind;

  int npcId;

  int portrait;

  /**
   * Entry i is the number of lines in page i. It sizes the lines array, so it must be at least the
   * count of CR-terminated lines in that page.
   */
  final static int[] pageLineCounts = {68, 9, 7, 46, 16, 11, 11, 9, 30, 12,
      13, 1, 11};

  /**
   * Entry i is the byte length of page i, including its two leading bytes. Pages are found by
   * summing the sizes before them, so both tables must follow the file's page order.
   */
  final static int[] pageByteSizes = {2746, 370, 278, 1838, 656, 416,
      464, 356, 1192, 478, 554, 28, 474};

  final static int rowHeight = 24;

  private final String[] yesNoOptions = {"是", "否"};

  private final String[] shopOptions = {"买东西", "卖东西", "返回"};

  /**
   * Shared by the yes/no and shop menus; reset to 0 after each confirm or back.
   */
  private int selectedIndex = 0;

  private final int textX = 40;

  private final int textY = 64;

  private final int margin = 4;

  public MapScene() {}


  // Reads one page of UTF-16 lines from /map/new.txt; pages are stored back to back
  public void loadPage(int pageIndex) {
    DataInputStream stream = null;
    // Holds one line. A line longer than 64 characters throws, the empty catch swallows it, and
    // the load stops with the later entries left null.
    char[] buffer = new char[64];
    int lineIndex = 0;

    int charIndex = 0;

    // Drops the old page before allocating the new array so both are not held at once.
    lines = null;
    System.gc();
    lines = new String[pageLineCounts[pageIndex]];
    try {
      stream = new DataInputStream(getClass().getResourceAsStream("/map/new.txt"));
      int offset = 0;
      for (int page = 0; page < pageIndex; ++page) {
        offset += pageByteSizes[page];
      }
      // Example: for page 2 the offset is 2746 + 370 = 3116; two more bytes are then skipped, so
      // reading starts at byte 3118 with 278 - 2 = 276 bytes to go.
      stream.skipBytes(offset);
      stream.skipBytes(2);
      int remaining = pageByteSizes[pageIndex] - 2;
      while (remaining > 0) {
        // readChar takes two bytes, high byte first, so the file must be UTF-16 big-endian.
        char c = stream.readChar();
        remaining -= 2;
        if (c == '\r') {
          // end of line: store it and skip the following '\n'
          lines[lineIndex++] = new String(buffer, 0, charIndex);
          // The skipped character is counted against remaining so the loop still stops at the page
          // end.
          stream.skipBytes(2);
          charIndex = 0;
          remaining -= 2;
          continue;
        }
        // Characters after the last CR of a page are never stored.
        buffer[charIndex++] = c;
      }
    } catch (Exception e) {} finally {
      try {
        stream.close();
        stream = null;
        System.gc();
      } catch (IOException e) {}
    }
  }
  /**
   * Draws the frame and portrait, then the text of currentLine without its header. Text longer
   * than 8 characters wraps: for a 20-character line, characters 6 to 13 go on the row at y 260
   * and 14 to 19 on the row at y 284. Any exception, such as a null line, is swallowed, so the
   * frame still shows.
   */
  public void render(Graphics g) {
      MainCanvas.drawFrame(g, 0, 240, 256, 320);
      NpcSprite.paintNpc(g, portrait);
    try {
      switch (mode) {
        case 0:
          g.setColor(0x00FFFFFF);
          if (lines[currentLine].length() > 14) {
              g.drawString(lines[currentLine].substring(6, 14), 40, 260, 20);
              g.drawString(lines[currentLine].substring(14, lines[currentLine].length()), 40, 284, 20);
          } else {
              g.drawString(lines[currentLine].substring(6, lines[currentLine].length()), 40, 260, 20);
          }
          break;
        case 1:
        case 2:
          // All options are drawn white at x 172, 24 pixels apart. The selected one is then drawn
          // again in yellow over its white copy.
          MainCanvas.drawFrame(g, 168, 240, 176, 256);
          g.setColor(0x00FFFFFF);
          if (lines[currentLine].length() > 14) {
              g.drawString(lines[currentLine].substring(6, 14), 40, 260, 20);
              g.drawString(lines[currentLine].substring(14, lines[currentLine].length()), 40, 284, 20);
          } else {
              g.drawString(lines[currentLine].substring(6, lines[currentLine].length()), 40, 260, 20);
          }
          if (mode == 1) {
              for (int i = 0; i < yesNoOptions.length; i++) {
                  g.drawString(yesNoOptions[i], 172, 180 + i * 24, 20);
              }
              g.setColor(0x00FFFF00);
              g.drawString(yesNoOptions[selectedIndex], 172, 180 + selectedIndex * 24, 20);
          } else {
              for (int i = 0; i < shopOptions.length; i++) {
                  g.drawString(shopOptions[i], 172, 180 + i * 24, 20);
              }
              g.setColor(0x00FFFF00);
              g.drawString(shopOptions[selectedIndex], 172, 180 + selectedIndex * 24, 20);
          }
          break;
      }
    } catch (Exception e) {}
  }

  /**
   * Routes a key to the handler for the current mode. In mode 0, keys are ignored unless
   * game.dialogActive is set.
   */
  public void handleKey(int keyCode, GameView game) {
    switch (mode) {
      case 0:
        if (game.dialogActive) {
          handleIntroKey(keyCode, game);
        }
        break;
      case 1:
        handleYesNoKey(keyCode, game);
        break;
      case 2:
        handleMenuKey(keyCode, game);
        break;
    }
  }
  
  private void handleIntroKey(int keyCode, GameView game) {
      switch (keyCode) {
      // The left soft key (-6), select (-5) and keypad 5 (code 53) confirm. The other handlers use the same set.
      case MainCanvas.keySoftLeft:
      case MainCanvas.keySelect:
      case Canvas.KEY_NUM5:
          // End of conversation: the game returns to walking unless a case below changes the
          // state. A battle flagged here starts only after the switch.
          if (nextLine == 0) {
              boolean battleTriggered = false;
              game.state = GameView.STATE_WALK;
              switch (game.stage) {
                  case 0:
                      // Stage 0: ending a talk with npcKind 2 while flag [8][0] is 3 switches to
                      // the ending state.
                      if (EventState.stateFlags[8][0] == 3 && npcKind == 2) {
                          game.state = GameView.STATE_ENDING;
                      }
                      break;
                  case 3:
                      // Battle setup: clear the party and the slots, set up the opposing monster in
                      // slot 1, and fight one enemy.
                      if (npcKind == 3 && EventState.stateFlags[1][0] == 1) {
                          game.activePartyIndices.removeAllElements();
                          game.monsterIndices.removeAllElements();
                          game.monster[1].setType(16);
                          Monster.normalAttackImage = game.loadEffect(5);
                          game.monsterIndices.addElement(new Integer(1));
                          game.monsterNum = 1;
                          battleTriggered = true;
                      }
                      // Stage 3, npcKind 10 with npcId 1: swaps event 1 for event 2. It clears
                      // loaded and loadStep so stage 0 is loaded again, and places the leader at
                      // (144, 96) facing direction 2, with the second member following.
                      if (npcKind == 10) {
                          if (npcId == 1) {
                              EventState.removeEvent(1);
                              EventState.addEvent(2);
                              game.loadStep = 0;
                              game.loaded = false;
                              game.stage = 0;
                              game.state = GameView.STATE_ENTER_MAP;
                              game.party[0].x = 144;
                              game.party[0].y = 96;
                              game.party[0].direction = 2;
                              game.party[1].followLeader(game.party[0]);
                          }
                      }
                      break;
                  case 5:
                      // Stage 5 has no npcKind check, so ending any conversation here swaps event
                      // 3 for 4, hides the first map NPC and shows the second party member.
                      EventState.removeEvent(3);
                      EventState.addEvent(4);
                      game.mapNpc[0].visible = false;
                      game.party[1].visible = true;
                      break;
                  case 7:
                      // Same one-enemy setup as stage 3 with monster type 17. Stage 10 uses type
                      // 18 when flag [13][0] is still 0.
                      if (EventState.stateFlags[6][0] == 1 && npcKind == 10) {
                          game.activePartyIndices.removeAllElements();
                          game.monsterIndices.removeAllElements();
                          game.monster[1].setType(17);
                          Monster.normalAttackImage = game.loadEffect(5);
                          game.monsterIndices.addElement(new Integer(1));
                          game.monsterNum = 1;
                          battleTriggered = true;
                      }
                      break;
                  case 10:
                      if (EventState.stateFlags[13][0] == 0 && npcKind == 10) {
                          game.activePartyIndices.removeAllElements();
                          game.monsterIndices.removeAllElements();
                          game.monster[1].setType(18);
                          Monster.normalAttackImage = game.loadEffect(5);
                          game.monsterIndices.addElement(new Integer(1));
                          game.monsterNum = 1;
                          battleTriggered = true;
                      }
                      break;
                  case 12:
                      if (EventState.stateFlags[8][0] == 1 && npcKind == 11) {
                          game.activePartyIndices.removeAllElements();
                          game.monsterIndices.removeAllElements();
                          // Stage 12 also sets slot 0 to type 14 with zero hp. Only slot 1 is
                          // listed in monsterIndices.
                          game.monster[0].setType(14);
                          game.monster[0].hp = 0;
                          game.monster[1].setType(19);
                          Monster.normalAttackImage = game.loadEffect(5);
                          game.monsterIndices.addElement(new Integer(1));
                          game.monsterNum = 1;
                          battleTriggered = true;
                      }
                      break;
              }
              if (battleTriggered) {
                  // Runs after the stage switch, once the monster slots are set up.
                  game.startBattle();
                  battleTriggered = false;
              }
          } else {
              try {
                  // line header: 1 digit mode, 3 digits next line, 2 digits portrait
                  currentLine = nextLine;
                  mode = Integer.parseInt(lines[currentLine].substring(0, 1)) - 1;
                  nextLine = Integer.parseInt(lines[currentLine].substring(1, 4)) - 1;
                  portrait = Integer.parseInt(lines[currentLine].substring(4, 6));
              } catch (Exception e) {
                  // 忽略解析异常
              }
          }
          break;
      }
  }
  
  /**
   * Confirm acts on the choice. Index 0 (yes) runs the trade for the stage and npcKind, and index
   * 1 returns to walking. Other stages and kinds leave game.state as it is.
   */
  private void handleYesNoKey(int keyCode, GameView game) {
      switch (keyCode) {
      case MainCanvas.keySoftLeft:
      case MainCanvas.keySelect:
      case Canvas.KEY_NUM5:
          if (selectedIndex == 0) {
              switch (game.stage) {
                  case 1:
                      switch (npcKind) {
                          case 4:
                              // Stage 1, npcKind 4: trades one of consumable 0 for ten of material
                              // 0. The consumable leaves the list when its count reaches 0, and
                              // the message shows only when material 0 is newly added.
                              if (Player2.consumables.contains(new Integer(0))) {
                                  if (--Player2.itemCounts[1][0] == 0) {
                                      Player2.consumables.removeElement(new Integer(0));
                                  }
                                  if (Player2.materials.contains(new Integer(0))) {
                                      Player2.itemCounts[2][0] += 10;
                                  } else {
                                      Player2.materials.addElement(new Integer(0));
                                      Player2.itemCounts[2][0] = 10;
                                      MainCanvas.queueMessage("得到十个亚麻！");
                                  }
                                  EventState.removeEvent(9);
                                  game.state = GameView.STATE_WALK;
                              } else {
                                  // Without the item, only the message is queued and game.state is
                                  // left unchanged.
                                  MainCanvas.queueMessage("你暂无叉烧包给他");
                              }
                              break;
                          case 6:
                              game.state = GameView.STATE_CRAFT;
                              break;
                      }
                      break;
                  case 9:
                      // Stage 9: five of material 5 become 500 gold and event 11 is cleared. With
                      // fewer than five, the same message shows as when the material is missing,
                      // and the material stays listed even at count 0.
                      if (Player2.materials.contains(new Integer(5))) {
                          if (Player2.itemCounts[2][5] >= 5) {
                              Player2.itemCounts[2][5] -= 5;
                              Player2.gold += 500;
                              EventState.removeEvent(11);
                              MainCanvas.queueMessage("得到五百两银子");
                              game.state = GameView.STATE_WALK;
                          } else {
                              MainCanvas.queueMessage("你暂无五个铁锭");
                          }
                      } else {
                          MainCanvas.queueMessage("你暂无五个铁锭");
                      }
                      break;
              }
          } else {
              game.state = GameView.STATE_WALK;
          }
          // Reset so the next menu opens on its first option.
          selectedIndex = 0;
          break;
      case MainCanvas.keyUp:
      case Canvas.KEY_NUM2:
          // Up and down clamp at the ends rather than wrapping, so with two options the index
          // stays in 0..1.
          selectedIndex = (selectedIndex > 0) ? selectedIndex - 1 : 0;
          break;
      case MainCanvas.keyDown:
      case Canvas.KEY_NUM8:
          selectedIndex = (selectedIndex < yesNoOptions.length - 1) ? 
                  selectedIndex + 1 : yesNoOptions.length - 1;
          break;
      case MainCanvas.keyBack:
          selectedIndex = 0;
          game.state = GameView.STATE_WALK;
          break;
      }
  }
  
  /**
   * Shop menu: option 0 opens buying, 1 opens selling and 2 returns to walking. The index is
   * clamped to the three options the same way as in the yes/no menu.
   */
  private void handleMenuKey(int keyCode, GameView game) {
      switch (keyCode) {
      case MainCanvas.keySoftLeft:
      case MainCanvas.keySelect:
      case Canvas.KEY_NUM5:
          switch (selectedIndex) {
              case 0:
                  game.state = GameView.STATE_BUY;
                  break;
              case 1:
                  game.state = GameView.STATE_SELL;
                  break;
              case 2:
                  game.state = GameView.STATE_WALK;
                  break;
              default:
                  break;
          }
          selectedIndex = 0;
          break;
      case MainCanvas.keyUp:
      case Canvas.KEY_NUM2:
          selectedIndex = (selectedIndex > 0) ? selectedIndex - 1 : 0;
          break;
      case MainCanvas.keyDown:
      case Canvas.KEY_NUM8:
          selectedIndex = (selectedIndex < shopOptions.length - 1) ? 
                  selectedIndex + 1 : shopOptions.length - 1;
          break;
      case MainCanvas.keyBack:
          selectedIndex = 0;
          game.state = GameView.STATE_WALK;
          break;
      }
  }
}
