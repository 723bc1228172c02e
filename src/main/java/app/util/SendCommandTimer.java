/*
 * Sends mesh commands through TelinkLightService from one background java.util.Timer and merges
 * bursts into single sends. schedule3 and scheduleWithPeriod store the command in pendingCommand
 * and start a periodic SendCommandTask only if none is running. Calls made between ticks therefore
 * just replace the pending command, and only the latest one is sent. Each tick sends and clears
 * the pending command, and the first tick that finds nothing pending cancels the timer. The next
 * schedule call then builds a fresh Timer and task.
 */
package app.util;

import com.melrotia.bluetooth.light.model.SendCommand;
import com.melrotia.bluetooth.light.service.TelinkLightService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 发送命令
 */

public class SendCommandTimer {

    private static volatile SendCommandTimer instance;
    private Timer timer;
    private SendCommandTask task;
    private SendCommand pendingCommand;
    private boolean scheduled;
    private SendCommand lastCommand = null;


    private SendCommandTimer() {
        this.timer = new Timer();
    }

    public static SendCommandTimer getInstance() {
        if (instance == null) {
            synchronized (SendCommandTimer.class) {
                if (instance == null) {
                    instance = new SendCommandTimer();
                }
            }
        }
        return instance;
    }

    public void cancelTimer3() {
        LogHelper.logInfo("SendCommandTimer", "cancelTimer()");
        if (this.timer != null) {
            // A cancelled Timer or TimerTask cannot be scheduled again, so both are nulled and
            // scheduled cleared, letting the next schedule call recreate them.
            this.timer.cancel();
            this.timer = null;
        }
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
        this.scheduled = false;
    }


    public synchronized void schedule3(SendCommand command) {
        this.setPendingCommand(command);
        if (!this.scheduled) {
            scheduled = true;
            if (this.timer == null) {
                this.timer = new Timer();
            }

            if (this.task == null) {
                this.task = new SendCommandTask();
            }

            LogHelper.logInfo("SendCommandTimer", "schedule()");
            // First run is immediate, then repeats every 200 ms with fixed delay.
            this.timer.schedule(this.task, 0, 200);

        }
    }

    public synchronized void scheduleWithPeriod(SendCommand command, int period) {
        this.setPendingCommand(command);
        if (!this.scheduled) {
            scheduled = true;
            if (this.timer == null) {
                this.timer = new Timer();
            }

            if (this.task == null) {
                this.task = new SendCommandTask();
            }

            LogHelper.logInfo("SendCommandTimer", "schedule()");
            this.timer.schedule(this.task, 0, period);

        }
    }

    public SendCommand getPendingCommand() {
        return pendingCommand;
    }

    public void setPendingCommand(SendCommand pendingCommand) {
        this.pendingCommand = pendingCommand;
    }

    private class SendCommandTask extends TimerTask {

        @Override
        public void run() {
            TelinkLightService.getInstance().getController().prepare();
            SendCommand command = getPendingCommand();
            if (command != null) {

                // Comparison is by reference: the same SendCommand object handed in again after
                // being sent is dropped, while an equal but new object is sent. lastCommand
                // survives cancellation.
                if (lastCommand != command) {
                    lastCommand = command;
                    TelinkLightService.getInstance().sendCommand(command.getOpcode(), command.getAddr(), command.getParams(), command.isNeedResponse());
                    setPendingCommand(null);
                    LogHelper.logInfo("SendCommandTask", "发送命令:" + command.toString());
                } else {
                    LogHelper.logWarn("SendCommandTask", "命令重复:" + command.toString());
                    synchronized (SendCommandTimer.this) {
                        if (getPendingCommand() == command) {
                            setPendingCommand(null);
                        }
                    }
                }
            } else {
                // Re-checked under the same lock the schedule methods hold, so a command stored
                // just before this point keeps the timer running.
                synchronized (SendCommandTimer.this) {
                    if (getPendingCommand() == null) {
                        LogHelper.logWarn("SendCommandTask", "命令为空");
                        cancelTimer3();
                    }
                }
            }
        }
    }
}
