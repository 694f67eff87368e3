/*
 * Turns ordinary working-copy events into extended merge events by matching them against an
 * expected event. A caller first sets the expected event with prepareForEvent. Each ordinary event
 * that then passes through handleEvent goes to the wrapped handler, and is also queued while that
 * expected event is set. fireExtendedEvent filters the queue down to events on the target file or
 * its copy source, and decides the real action from zero, one or two of them. It sends the result
 * to the extended-merge logger and then clears both the queue and the expected event. The order
 * prepare, events, fire is required: firing with no prepared event only logs and drops the queue.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.util.SVNHashSet;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNEventAction;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;

public class SVNEventHandlerAdapter implements ISVNExtendedMergeEventHandler, ISVNEventHandler {
    
    /**
     * Ordinary actions worth queuing. handleEventInternal tests each event's expected action
     * against this set, not its actual action.
     */
    private static final Set HANDLED_ACTIONS = new SVNHashSet();
    
    static {
        HANDLED_ACTIONS.add(SVNEventAction.ADD);
        HANDLED_ACTIONS.add(SVNEventAction.COPY);
        HANDLED_ACTIONS.add(SVNEventAction.DELETE);
        HANDLED_ACTIONS.add(SVNEventAction.UPDATE_ADD);
        HANDLED_ACTIONS.add(SVNEventAction.UPDATE_DELETE);
        HANDLED_ACTIONS.add(SVNEventAction.UPDATE_UPDATE);
        HANDLED_ACTIONS.add(SVNEventAction.UPDATE_REPLACE);
        HANDLED_ACTIONS.add(SVNEventAction.SKIP);
        HANDLED_ACTIONS.add(SVNEventAction.TREE_CONFLICT);
    }

    public static SVNEventHandlerAdapter wrap(ISVNEventHandler eventHandler, ISVNExtendedMergeEventHandler extendedEventHandler) {
        return new SVNEventHandlerAdapter(eventHandler, extendedEventHandler);
    }
    
    private ISVNEventHandler eventHandler;
    /**
     * Wraps the extended handler given at construction; the get and set methods for the extended
     * handler read and replace the logger's delegate rather than this field.
     */
    private SVNExtendedMergeEventLogger extendedMergeEventLogger;
    /**
     * Non-null only between prepareForEvent and the next extended handleEvent or clearQueue; while
     * set, incoming ordinary events are queued.
     */
    private SVNExtendedMergeEvent currentEvent;
    private List queuedEvents;
    
    private SVNEventHandlerAdapter(ISVNEventHandler eventHandler, ISVNExtendedMergeEventHandler extendedEventHandler) {
        this.eventHandler = eventHandler;
        this.extendedMergeEventLogger = new SVNExtendedMergeEventLogger(extendedEventHandler);
    }

    public ISVNEventHandler getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(ISVNEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public ISVNExtendedMergeEventHandler getExtendedMergeEventHandler() {
        return extendedMergeEventLogger.getDelegate();
    }

    public void setExtendedMergeEventHandler(ISVNExtendedMergeEventHandler extendedMergeEventHandler) {
        extendedMergeEventLogger.setDelegate(extendedMergeEventHandler);
    }

    /**
     * Creates the queue on first use, so it stays null until something is queued or filtered.
     */
    private List getQueuedEvents() {
        if (queuedEvents == null) {
            queuedEvents = new ArrayList();
        }
        return queuedEvents;
    }
    
    public void prepareForEvent(SVNExtendedMergeEvent mergeEvent) {
        currentEvent = mergeEvent;
    }
    
    /**
     * Clearing currentEvent here closes the queuing window, so ordinary events arriving after an
     * extended event is sent are ignored until the next prepareForEvent.
     */
    public void handleEvent(SVNExtendedMergeEvent mergeEvent) throws SVNException {
        if (extendedMergeEventLogger != null) {
            extendedMergeEventLogger.handleEvent(mergeEvent);
        }
        currentEvent = null;
    }
    
    /**
     * The wrapped handler sees every event before queuing, whether or not the event is later
     * queued.
     */
    public void handleEvent(SVNEvent event, double progress) throws SVNException {
        if (eventHandler != null) {
            eventHandler.handleEvent(event, progress);
        }
        handleEventInternal(event);
    }
    
    public void handleEventInternal(SVNEvent event) {
        if (currentEvent != null && HANDLED_ACTIONS.contains(event.getExpectedAction())) {
            getQueuedEvents().add(event);
        }
    }
    
    /**
     * Resolves the prepared event from the queued events on its file or copy source. No match
     * becomes SKIP, one event goes to handleSingleEvent, and two or more go to handleEventPair.
     */
    public void fireExtendedEvent() throws SVNException {
        SVNExtendedMergeEvent mergeEvent = currentEvent;
        if (mergeEvent == null) {
            SVNDebugLog.getDefaultLog().log(SVNLogType.WC, "merge-ext: error: unable to fire extended event: expected event is not specified", Level.FINE);
            clearQueue();
            return;
        }
        
        List filteredEvents = filterEventsByFiles(getQueuedEvents(), mergeEvent.getFile(), mergeEvent.getCopySource());
        try {
            if (filteredEvents.isEmpty()) {
                mergeEvent.setAction(SVNExtendedMergeEventAction.SKIP);
                handleEvent(mergeEvent);
                return;
            } else if (filteredEvents.size() == 1) {
                SVNEvent event = (SVNEvent) filteredEvents.get(0);
                handleSingleEvent(mergeEvent, event);
                return;
            } else if (filteredEvents.size() > 2) {
                SVNDebugLog.getDefaultLog().log(SVNLogType.DEFAULT, "merge-ext: error: events queue has too many events", Level.FINE);
            }
            handleEventPair(mergeEvent, (SVNEvent) filteredEvents.get(0), (SVNEvent) filteredEvents.get(1));
        } finally {
            clearQueue();
        }
    }

    /**
     * Keeps events whose file equals the main file or the copy source, in queue order. When both
     * files are equal, a matching event is added twice and so counts as a pair.
     */
    public List filterEventsByFiles(List events, File mainFile, File copySourceFile) {
        List filteredEvents = new ArrayList(events.size());
        for(Iterator queuedEvents = events.iterator(); queuedEvents.hasNext();) {
            SVNEvent event = (SVNEvent) queuedEvents.next();
            if (mainFile != null && mainFile.equals(event.getFile())) {
                filteredEvents.add(event);
            }
            if (copySourceFile != null && copySourceFile.equals(event.getFile())) {
                filteredEvents.add(event);
            }
        }
        return filteredEvents;
    }
    
    /**
     * Tries the rules in order and stops at the first one that sends the event. First, if the
     * ordinary event's action has an extended equivalent and its expected action matches the merge
     * event's, that action is adopted. Otherwise the later checks test the merge event's current
     * action against what the single ordinary event shows.
     */
    private void handleSingleEvent(SVNExtendedMergeEvent mergeEvent, SVNEvent svnEvent) throws SVNException {
        SVNExtendedMergeEventAction extendedEventAction = SVNExtendedMergeEventAction.fromEventAction(svnEvent.getAction());
        if (extendedEventAction != null && matchesExpectedAction(mergeEvent, svnEvent)) {
            mergeEvent.setAction(extendedEventAction); 
            handleEvent(mergeEvent);
            return;
        }

        // A replace reported for an expected merge add or delete is sent with its action
        // unchanged.
        if (svnEvent.getAction() == SVNEventAction.UPDATE_REPLACE) {
            if (mergeEvent.getExpectedAction() == SVNExtendedMergeEventAction.MERGE_ADD
                    || mergeEvent.getExpectedAction() == SVNExtendedMergeEventAction.MERGE_DELETE) {
                handleEvent(mergeEvent);
                return;
            } else {
                reportUnexpectedEvents(mergeEvent, svnEvent, null);
            }
        }

        // For copy actions, an addition on the target itself confirms the copy as it stands, and a
        // skip turns it into SKIP.
        if (mergeEvent.getAction() == SVNExtendedMergeEventAction.COPY 
                || mergeEvent.getAction() == SVNExtendedMergeEventAction.VIRTUAL_COPY
                || mergeEvent.getAction() == SVNExtendedMergeEventAction.REMOTE_COPY) {
            if (isAddition(svnEvent.getAction()) && mergeEvent.getFile().equals(svnEvent.getFile())) {
                handleEvent(mergeEvent);
                return;
            } else if (svnEvent.getAction() == SVNEventAction.SKIP) {
                mergeEvent.setAction(SVNExtendedMergeEventAction.SKIP);
                handleEvent(mergeEvent);
                return;
            } else {
                reportUnexpectedEvents(mergeEvent, svnEvent, null);
            }
        } 
        
        if (mergeEvent.getAction() == SVNExtendedMergeEventAction.MOVE 
                || mergeEvent.getAction() == SVNExtendedMergeEventAction.VIRTUAL_MOVE) {
            // A lone addition on the target means the source was not deleted, so a move is downgraded
            // to a copy.
            if (isAddition(svnEvent.getAction()) && mergeEvent.getFile().equals(svnEvent.getFile())) {
                if (mergeEvent.getAction() == SVNExtendedMergeEventAction.MOVE) {
                    mergeEvent.setAction(SVNExtendedMergeEventAction.COPY);
                } else {
                    mergeEvent.setAction(SVNExtendedMergeEventAction.VIRTUAL_COPY);
                }
                handleEvent(mergeEvent);
                return;
            } else {
                // A lone delete of the copy source means the source went away but the target was
                // not added, so a move becomes MOVE_SRC_DELETE or VIRTUAL_MOVE_SRC_DELETE.
                File copySource = mergeEvent.getCopySource();
                if (svnEvent.getAction() == SVNEventAction.DELETE && copySource != null && copySource.equals(svnEvent.getFile())) {
                    if (mergeEvent.getAction() == SVNExtendedMergeEventAction.MOVE) {
                        mergeEvent.setAction(SVNExtendedMergeEventAction.MOVE_SRC_DELETE);
                    } else {
                        mergeEvent.setAction(SVNExtendedMergeEventAction.VIRTUAL_MOVE_SRC_DELETE);
                    }
                    handleEvent(mergeEvent);
                    return;
                } else if (svnEvent.getAction() == SVNEventAction.SKIP) {
                    mergeEvent.setAction(SVNExtendedMergeEventAction.SKIP);
                    handleEvent(mergeEvent);
                    return;
                } else {
                    reportUnexpectedEvents(mergeEvent, svnEvent, null);
                }
            }
        }

        // An event already set to source-deletion is confirmed only by a DELETE on its copy
        // source.
        if (mergeEvent.getAction() == SVNExtendedMergeEventAction.MOVE_SRC_DELETE 
                || mergeEvent.getAction() == SVNExtendedMergeEventAction.VIRTUAL_MOVE_SRC_DELETE){
            File copySource = mergeEvent.getCopySource();
            if (svnEvent.getAction() == SVNEventAction.DELETE && copySource != null && copySource.equals(svnEvent.getFile())) {
                handleEvent(mergeEvent);
                return;
            } else {
                reportUnexpectedEvents(mergeEvent, svnEvent, null);
            }
        }
        
        // Reached when no rule above sent the event.
        reportUnexpectedEvents(mergeEvent, svnEvent, null);
    }
    
    /**
     * Only MOVE and VIRTUAL_MOVE expect two events, one on the copy source and one on the target.
     * The copy source must have been expected as DELETE and the target as an addition. The actual
     * outcomes then pick the action. For example, an expected VIRTUAL_MOVE whose target was added
     * but whose source was not deleted is sent as VIRTUAL_COPY.
     */
    private void handleEventPair(SVNExtendedMergeEvent mergeEvent, SVNEvent svnEvent1, SVNEvent svnEvent2) throws SVNException {
        SVNExtendedMergeEventAction expectedAction = mergeEvent.getExpectedAction();
        if (expectedAction != SVNExtendedMergeEventAction.MOVE 
                && expectedAction != SVNExtendedMergeEventAction.VIRTUAL_MOVE) {
            reportUnexpectedEvents(mergeEvent, svnEvent1, svnEvent2);
        }
        File copySource = mergeEvent.getCopySource();
        File file = mergeEvent.getFile();
        
        SVNEvent copySourceEvent = findEventForFile(copySource, svnEvent1, svnEvent2);
        SVNEvent fileEvent = findEventForFile(file, svnEvent1, svnEvent2);
        
        if (copySourceEvent == null || fileEvent == null) {
            reportUnexpectedEvents(mergeEvent, svnEvent1, svnEvent2);
        }
        
        if (copySourceEvent.getExpectedAction() == SVNEventAction.DELETE && isAddition(fileEvent.getExpectedAction())) {
            boolean isVirtual = mergeEvent.getExpectedAction() == SVNExtendedMergeEventAction.VIRTUAL_MOVE;
            boolean added = isAddition(fileEvent.getAction());
            boolean deleted = copySourceEvent.getAction() == SVNEventAction.DELETE;
            if (isVirtual) {
                if (added) {
                    if (deleted) {
                        mergeEvent.setAction(SVNExtendedMergeEventAction.VIRTUAL_MOVE);
                    } else {
                        mergeEvent.setAction(SVNExtendedMergeEventAction.VIRTUAL_COPY);
                    }
                } else {
                    if (deleted) {
                        mergeEvent.setAction(SVNExtendedMergeEventAction.VIRTUAL_MOVE_SRC_DELETE);
                    } else {
                        mergeEvent.setAction(SVNExtendedMergeEventAction.SKIP);
                    }
                }
            } else {
                if (added) {
                    if (deleted) {
                        mergeEvent.setAction(SVNExtendedMergeEventAction.MOVE);
                    } else {
                        mergeEvent.setAction(SVNExtendedMergeEventAction.COPY);
                    }
                } else {
                    if (deleted) {
                        mergeEvent.setAction(SVNExtendedMergeEventAction.MOVE_SRC_DELETE);
                    } else {
                        mergeEvent.setAction(SVNExtendedMergeEventAction.SKIP);
                    }
                }
            }
            handleEvent(mergeEvent);
        } else {
            reportUnexpectedEvents(mergeEvent, svnEvent1, svnEvent2);
        }
    }
    
    /**
     * Returns the first event whose file equals the given one, checking the first event before the
     * second; otherwise returns null.
     */
    private SVNEvent findEventForFile(File file, SVNEvent svnEvent1, SVNEvent svnEvent2) {
        if (svnEvent1.getFile().equals(file)) {
            return svnEvent1;
        } 
        if (svnEvent2.getFile().equals(file)) {
            return svnEvent2;
        }
        return null;
    }
    
    /**
     * SVNKit's copy client notifies the copy target as COPY rather than ADD.
     */
    private static boolean isAddition(SVNEventAction action) {
        return action == SVNEventAction.ADD || action == SVNEventAction.COPY;
    }

    /**
     * Translates the ordinary event's expected action and compares it by identity with the merge
     * event's expected action.
     */
    private boolean matchesExpectedAction(SVNExtendedMergeEvent mergeEvent, SVNEvent svnEvent) {
        SVNExtendedMergeEventAction expectedAction = mergeEvent.getExpectedAction();
        SVNExtendedMergeEventAction action = SVNExtendedMergeEventAction.fromEventAction(svnEvent.getExpectedAction());
        return action == expectedAction;
    }
    
    /**
     * Logs both sides at FINEST, then builds a message such as "Unexpected event for file 'a.txt'.
     * Expected event is 'X', but actual event is 'Y'". A non-null second event switches to the
     * plural form naming both actions. The message is passed to SVNErrorManager.error with code
     * UNKNOWN.
     */
    private void reportUnexpectedEvents(SVNExtendedMergeEvent mergeEvent, SVNEvent svnEvent1, SVNEvent svnEvent2) throws SVNException {
        SVNDebugLog.getDefaultLog().log(SVNLogType.DEFAULT, "merge-ext: error: unexpected events detected: " 
                    + "expected=" + mergeEvent + "; actual=" + svnEvent1 + "; " + svnEvent2, Level.FINEST);
        StringBuffer message = new StringBuffer();
        message.append("Unexpected event for file '");
        message.append(mergeEvent.getFile());
        message.append("'. Expected event is '");
        message.append(mergeEvent.getExpectedAction());
        message.append("', but actual ");
        if (svnEvent2 != null) {
            message.append("events are '");
            message.append(svnEvent1.getAction());
            message.append("' and '");
            message.append(svnEvent2.getAction());
            message.append("'");
        } else {
            message.append("event is '"); 
            message.append(svnEvent1.getAction());
            message.append("'");
        }
        SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, message.toString()), SVNLogType.WC);
    }
    
    /**
     * Resets both pieces of shared state, so the next fire needs a new prepareForEvent.
     */
    private void clearQueue() {
        getQueuedEvents().clear();
        currentEvent = null;
    }

    /**
     * With no wrapped handler, cancellation is never signalled.
     */
    public void checkCancelled() throws SVNCancelException {
        if (eventHandler != null) {
            eventHandler.checkCancelled();
        }
    }
}
