/*
 * Plays preset or custom vibration patterns through the system Vibrator service. The int overload
 * maps an ordinal to a VibrationType and chooses its timing array. It then plays that array once
 * through the array overload, which passes the pattern and repeat index straight to
 * Vibrator.vibrate. Each array alternates off and on durations in milliseconds, starting with a
 * zero delay.
 */
package com.milevio.vibrationengine;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public final class VibrationGenerator {
    private VibrationGenerator(){

    }

    public enum VibrationType{
        Standard,
        Alert,
        Canceled,
        TryAgain,
        ImpactHeavy,
        ImpactMedium,
        ImpactLight,
        Success,
        Error
    }

    /**
     * For example, {0,50} waits 0 ms and then vibrates for 50 ms.
     */
    private static long[] patternImpactHeavy = {0,50};
    private static long[] patternImpactMedium = {0,25};
    private static long[] patternImpactLight = {0,10};
    /**
     * Two 20 ms pulses with a 100 ms pause between them, 140 ms in all.
     */
    private static long[] patternSuccess = {0,20,100,20};
    private static long[] patternError = {0,10,100,10,100,10,100,20};


    private static long[] patternStandard = {0,400};
    private static long[] patternAlert = {0,200,100,300};
    private static long[] patternCanceled = {0,20,70,20,70,20,70};
    private static long[] patternTryAgain = {0,30,80,30};


    public static void play(Activity activity, int vibrationType)
    {
        long[] pattern = new long[0];
        // The int is an ordinal from 0 (Standard) to 8 (Error); any other value throws
        // ArrayIndexOutOfBoundsException.
        VibrationType vibrationTypeToPlay = VibrationType.values()[vibrationType];

        switch (vibrationTypeToPlay){
            case Standard:
                pattern = patternStandard;
                break;
            case Alert:
                pattern = patternAlert;
                break;
            case Canceled:
                pattern = patternCanceled;
                break;
            case TryAgain:
                pattern = patternTryAgain;
                break;
            case ImpactHeavy:
                pattern = patternImpactHeavy;
                break;
            case ImpactMedium:
                pattern = patternImpactMedium;
                break;
            case ImpactLight:
                pattern = patternImpactLight;
                break;
            case Success:
                pattern = patternSuccess;
                break;

            case Error:
                pattern = patternError;
                break;

            default:

                break;
        }

        // A repeat of -1 plays the pattern once without looping.
        play(activity, pattern, -1);
    }


    /**
     * repeat is the index in pattern where looping restarts, and -1 means play once; the activity
     * supplies the system service.
     */
    public static void play(Activity activity, long[] pattern, int repeat){
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, repeat);
    }
}
