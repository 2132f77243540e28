/*
 * Runs startup steps in order on the calling thread, queues device labelling on the Bolts
 * background executor, then starts event tracking without waiting for that task. The OAID check
 * reads the config before config.load() runs, while the background task reads it after the load.
 */
package app.startup;

import android.content.Context;

import app.channel.ChannelStore;
import app.core.SdkFacade;
import devicelabel.DeviceLabeler;
import app.network.NetworkUtils;
import app.register.Initializer;
import app.telemetry2.OaidFetcher;
import app.tracking.EventManager;

import fornaxbridge.FornaxBridge;

import java.util.concurrent.Callable;

import bolts.Task;

public class StartupTask implements Runnable {

    @Override
    public void run() {
        Context context = SdkFacade.getContext();
        if (EventManager.getInstance().getConfig().isOaidEnabled()) {
            OaidFetcher.getOaid();
        }
        NetworkUtils.getUserAgentForDevice(SdkFacade.getContext());
        Initializer.init(context);
        EventManager.getInstance().getConfig().load();
        SdkFacade.getChannelId();
        // The returned Task is not kept, so compute runs later on a background thread and may
        // overlap with start().
        Task.call(new Callable() {
                   public Boolean compute() {
                       if (EventManager.getInstance().getConfig().isDeviceLabelEnabled()) {
                           boolean networkAvailable = SdkFacade.isNetworkAvailable();
                           // The device is recorded here only when there is no network or Fornax
                           // is disabled.
                           if (!networkAvailable || !FornaxBridge.isFornaxEnabled()) {
                               DeviceLabeler.recordDevice(SdkFacade.getContext(), SdkFacade.getChannelId(), SdkFacade.getSdkName());
                               ChannelStore.getChannel();
                           }
                       }
                       return true;
                   }

                   @Override
                   public Object call() {
                       return compute();
                   }

               }, Task.BACKGROUND_EXECUTOR);
        EventManager.getInstance().start();
    }
}
