/*
 * Maps each alarm type to one of three alarm states, keeps the current state, and reports changes
 * to a listener through a handler. updateState classifies the alarm. Only when that class differs
 * from the stored state does it store the new value and post a callback, so getState already
 * returns the new state before the callback runs. If the listener or handler is null, the state
 * still changes but no callback is posted.
 */
package com.galrelin.common.sdc.control;

import android.os.Handler;

import com.galrelin.common.simulation.AlarmType;

public class AlarmStateTracker {

    public static enum AlarmState {
        Inactive,
        Acknowledgeable,
        Unacknowledgeable,
    }
    
    public static interface AlarmListener {
        public void onStateChanged(AlarmState state);
    }
    
    /**
     * Starts as Inactive, so a first alarm that also maps to Inactive posts nothing.
     */
    private AlarmState state;
    private Handler handler;
    private AlarmListener listener;
    
    public AlarmStateTracker(AlarmListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
        
        this.state = AlarmState.Inactive;
    }

    public AlarmState getState() {
        return state;
    }
    
    public void updateState(AlarmType alarmType) {
        AlarmState newState = AlarmState.Inactive;
        switch (alarmType) {
        case DecoEntry:
        case DecoHold:
        case PPO2Violation:
        case LowAirTime:
        case LowNoDecoTime:
        case LowOxygenTime:
        case ExceededMaxDepth:
        case ExceededElapsedDiveTime:
            newState = AlarmState.Acknowledgeable;
            break;
            
        case DecoViolation:
        case FastAscent:
        case CNSLimit:
            newState = AlarmState.Unacknowledgeable;
            break;
            
        default:
            newState = AlarmState.Inactive;
            break;
        }
        
        // Two alarms of the same class in a row, such as DecoEntry then LowAirTime, post only one
        // callback.
        if (newState != state) {
            state = newState;
            final AlarmState changed = newState;
            if (listener != null && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each callback delivers the state it was posted for, so two changes
                        // before either post runs are both reported in order.
                        listener.onStateChanged(changed);
                    }
                });
            }
        }
    }
}
