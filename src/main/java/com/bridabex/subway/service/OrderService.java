package com.bridabex.subway.service;

import com.bridabex.subway.service.task.TaskManager;

/**
 * The order submission service. Submissions are sent by OrderWorkItem and polled by TaskManager
 * tasks (see OrderSubmitter); reset ends that polling, as the app does when it resets its data.
 */
public final class OrderService {
	private static OrderService instance;

	private OrderService() {
	}

	public static OrderService getInstance() {
		if (instance == null) {
			instance = new OrderService();
		}
		return instance;
	}

	public final void reset() {
		TaskManager.getInstance().finishAll();
	}
}
