/*
 * Records and reads per-instance event log entries. Events are stored as LogicalInstanceEvent rows
 * with a timestamp, a type and an optional JSON payload. Writes either join a caller's read-write
 * transaction synchronously or are queued on a single background thread that opens and commits its
 * own transaction. Reads return the newest events first as DTOs with the payload parsed back into
 * a JsonObject.
 */
package com.daltetra.fm.server.instances;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.db.LogicalInstance;
import com.daltetra.fm.model.db.LogicalInstanceEvent;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InstancesEventLogService {
	
	@Autowired
	private DatabaseAccessService dbService;
	@Autowired
	private InstancesCRUDService crudService;
	
	/**
	 * One worker thread, so queued asynchronous events are written one at a time in submission
	 * order.
	 */
	private ExecutorService es = Executors.newSingleThreadExecutor(); 
	
	/**
	 * Builder overloads call obj.get() and forward to the JsonObject versions below.
	 */
	public void addEventSync(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, AuthCtx authCtx, String eventType, JF.ObjectBuilder obj) {
		addEventSync(rwt, li, authCtx, eventType, obj.get());
	}
	public void addEventASync_NT(LogicalInstance li, AuthCtx authCtx, String eventType, JF.ObjectBuilder obj) {
		addEventASync_NT(li, authCtx, eventType, obj.get());
	}
	/**
	 * Looks the instance up first, so this thread needs the tenant and instance ids to resolve
	 * before the event is queued.
	 */
	public void addEventASync_NT(String tenantId, String instanceId, AuthCtx authCtx, String eventType, JF.ObjectBuilder obj) {
		LogicalInstance li = crudService.getInternal(tenantId, instanceId);
		addEventASync_NT(li, authCtx, eventType, obj.get());
	}
	
	/**
	 * Persists through the given transaction's entity manager but does not commit; the caller must
	 * commit rwt. authCtx is accepted but not stored on the event. A null payload leaves the event
	 * payload unset.
	 */
	public void addEventSync(DatabaseAccessService.ReadWriteTransaction rwt, LogicalInstance li, AuthCtx authCtx, String eventType, JsonObject obj) {
		LogicalInstanceEvent lie = new LogicalInstanceEvent();
		lie.setLogicalInstance(li);
		lie.setTimestamp(System.currentTimeMillis());
		lie.setEventType(eventType);
		if (obj != null) {
			lie.setEventPayload(JSON.json(obj));
		}
		
		rwt.getThreadEM().persist(lie);
	}
	
	/**
	 * Only the tenant id and instance id are captured for the task, and null is passed as the auth
	 * context. The Future returned by submit is not kept, so an exception inside the task does not
	 * reach this caller.
	 */
	public void addEventASync_NT(LogicalInstance li, AuthCtx authCtx, String eventType, JsonObject obj) {
		String tenantId = li.getTenant().getId();
		String liId = li.getId();
		// The instance is reloaded by id inside the background transaction
		es.submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
					LogicalInstance li = crudService.getInternal(tenantId, liId);
					addEventSync(rwt, li, null, eventType, obj);
					
					rwt.commit();
				}
				return null;
			}
		});
	}
	
	public static class LogicalInstanceEventsLogDTO {
		public List<LogicalInstanceEventDTO> events = new ArrayList<>();
	}
	public static class LogicalInstanceEventDTO {
		public long timestamp;
		public String eventType;
		public JsonObject eventPayload;
	}
	
	/**
	 * Events are ordered by timestamp descending, so the returned list is newest first and limit
	 * keeps the most recent ones.
	 */
	public LogicalInstanceEventsLogDTO getInstanceLog(LogicalInstance li, int limit) {
		LogicalInstanceEventsLogDTO ret = new LogicalInstanceEventsLogDTO();
		for (LogicalInstanceEvent lie : dbService.listResults(LogicalInstanceEvent.class, limit,"SELECT lie from logicalinstanceevent lie where lie.logicalInstance=?1 order by timestamp desc", li)) {
			ret.events.add(toDTO(lie));
		}
		return ret;
	}
	
	/**
	 * An event stored without a payload yields a DTO whose eventPayload stays null.
	 */
	private LogicalInstanceEventDTO toDTO(LogicalInstanceEvent lie) {
		LogicalInstanceEventDTO dto = new LogicalInstanceEventDTO();
		if (lie.getEventPayload() != null) {
			dto.eventPayload = JSON.parse(lie.getEventPayload(), JsonObject.class);
		}
		dto.eventType = lie.getEventType();
		dto.timestamp = lie.getTimestamp();
		return dto;
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.fm.instances");

}
