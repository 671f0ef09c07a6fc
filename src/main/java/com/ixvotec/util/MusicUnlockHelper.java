/*
 * Answers song lock questions from a single stored flag per level. getSongLockFlag reads the
 * "LevelRecord" string through Cocos2dxHelper, and each of the three predicates compares that flag
 * against fixed values.
 */
package com.ixvotec.util;

import android.text.TextUtils;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MusicUnlockHelper {
    public static boolean isSongUnlocked(int level) {
        int earlyUnlocked = getSongLockFlag(level);

        // Flags 4, 5, 6, 8, 10, 12, 15 and 17 count as unlocked; any other value, including the
        // default 0, counts as locked.
        boolean isUnlocked = earlyUnlocked == 4
                || earlyUnlocked == 5
                || earlyUnlocked == 6
                || earlyUnlocked == 8
                || earlyUnlocked == 10
                || earlyUnlocked == 12
                || earlyUnlocked == 15
                || earlyUnlocked == 17;
        return isUnlocked;
    }

    /**
     * Records are separated by '*' and fields by '@'. A record needs at least six fields: field 1
     * is the level number and field 5 the flag, so "x@7@a@b@c@4" gives level 7 the flag 4. The
     * first matching record wins, and no match, an empty string or a non-numeric flag yields 0.
     */
    public static int getSongLockFlag(int level) {
        String levelsInfo = Cocos2dxHelper.getStringForKey("LevelRecord", "");
        int lockflag = 0;
        if (TextUtils.isEmpty(levelsInfo)) {
            return lockflag;
        }
        try {
            String[] levelsRecord = levelsInfo.split("\\*");
            for (String levelInfo : levelsRecord) {
                if (levelsRecord == null || levelsRecord.length < 1) {
                    continue;
                }

                String[] levelData = levelInfo.split("@");
                if (levelData != null && levelData.length >= 6) {
                    try {
                        int levelNo = Integer.valueOf(levelData[1]);
                        if (levelNo != level) {
                            continue;
                        }
                    } catch (NumberFormatException e) {
                        continue;
                    }

                    Log.d("JsInterface", "level " + level + " = " + levelInfo);
                    try {
                        lockflag = Integer.valueOf(levelData[5]);
                    } catch (NumberFormatException e) {
                        lockflag = 0;
                    }
                    break;
                }

            }
        }catch (Exception e){

        }
        return lockflag;
    }

    public static boolean hasSongBeenPlayed(int level) {
        int earlyUnlocked = getSongLockFlag(level);

        boolean isPlayed = earlyUnlocked == 4;
        return isPlayed;
    }


    /**
     * A missing or unreadable record gives flag 0, which matches neither pair.
     */
    public static boolean canMusicUnlocked(int level, int unlockType){
        int earlyUnlocked = getSongLockFlag(level);

        boolean isUnlockAll = earlyUnlocked == 0xD && unlockType == 4;//判断是否可以解开全部

        boolean isUnlockSingle = earlyUnlocked == 2 && unlockType == 1;//判断是否可以解开单首

        return  isUnlockAll || isUnlockSingle;
    }
}
