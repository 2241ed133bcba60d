package com.brinorix.mi.models;

import java.util.ArrayList;
import java.util.List;

import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.QueueItem;
import com.brinorix.mi.util.background.ReportQueueItem;

/**
 * The background execution queue as the administrator's background management page shows it: a
 * snapshot, taken when the model is built, of every item queued or running.
 */
public class BackgroundManagementModelImpl {

	/**
	 * One queued or running item.
	 */
	public static class BackgroundItemModel {

		private final String itemUUID;
		private final String itemType;
		private final String description;
		private final String state;
		private final long creationTime;
		private final long startTime;
		private final Integer reportId;

		BackgroundItemModel(QueueItem item) {
			this.itemUUID = item.getUUID().toString();
			this.itemType = item.getClass().getSimpleName();
			this.description = item.getDescription();
			this.state = item.getState().name();
			this.creationTime = item.getCreationTime();
			this.startTime = item.getStartTime();
			this.reportId = item instanceof ReportQueueItem ? ((ReportQueueItem) item).getReportId() : null;
		}

		public String getItemUUID() {
			return itemUUID;
		}

		/**
		 * @return the kind of work, e.g. ReportQueueItem
		 */
		public String getItemType() {
			return itemType;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * @return Queued or Running
		 */
		public String getState() {
			return state;
		}

		public boolean isRunning() {
			return QueueItem.State.Running.name().equals(state);
		}

		/**
		 * @return when the item was queued, in milliseconds
		 */
		public long getCreationTime() {
			return creationTime;
		}

		/**
		 * @return when the item started, in milliseconds; 0 while queued
		 */
		public long getStartTime() {
			return startTime;
		}

		/**
		 * @return the report a report item runs, or null
		 */
		public Integer getReportId() {
			return reportId;
		}
	}

	private final long snapshotTime = System.currentTimeMillis();
	private final List<BackgroundItemModel> items = new ArrayList<BackgroundItemModel>();

	public BackgroundManagementModelImpl() {
		for (QueueItem item : ExecutionQueue.getInstance().getAllItems().values()) {
			items.add(new BackgroundItemModel(item));
		}
	}

	/**
	 * @return the items in queue order
	 */
	public List<BackgroundItemModel> getItems() {
		return items;
	}

	/**
	 * @return when the snapshot was taken, in milliseconds
	 */
	public long getSnapshotTime() {
		return snapshotTime;
	}

}
