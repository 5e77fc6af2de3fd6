/*
 * Runs a background countdown over two public static volatile fields that other code reads and
 * sets. A start command launches a thread that lowers remainingSeconds once per second and sets
 * countdownFinished when it reaches zero.
 */
package com.tencent.authsdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class TimeCutDownService extends Service
{
    public static volatile int remainingSeconds = 0;
    public static volatile boolean countdownFinished = false;


    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return new Binder();
    }
    //创建服务
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        //判断线程是否执行完毕
        if (countdownFinished)
        {
            // The flag is cleared before the thread starts, so further start commands do not
            // launch a second countdown while this one runs.
            countdownFinished = false;
            new Thread(new Runnable()
            {
                @Override public void run()
                {
                    // Each pass decrements and then sleeps, so a value of 3 reaches 0 on the third
                    // pass, about three seconds later.
                    while (remainingSeconds > 0)
                    {
                        remainingSeconds --;
                        try
                        {
                            Thread.sleep(1000);
                        } catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    countdownFinished = true;

                }
            }).start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
