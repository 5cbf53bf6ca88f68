package app.background;

import java.util.concurrent.ExecutorService;

public final class BackgroundTask implements Runnable {
	public final int tag;
	public final AsyncLoader owner;
	public final Object result;

	public BackgroundTask(final AsyncLoader owner, final Object result, final int tag) {
		this.tag = tag;
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void run() {
		// Three stages. Stage 0 runs prepare and queues stage 1 on owner.executor, which must be
		// an ExecutorService. Stage 1 loads off the main thread and posts stage 2, which delivers
		// onResult.
		switch (tag) {
		case 0:
			this.owner.prepare();
			final BackgroundTask task = new BackgroundTask(owner, (String) result, 1);
			((ExecutorService) owner.executor).execute(task);
			break;
		case 1:
			final Object loaded = owner.load((String) result);
			owner.getHandler().post(new BackgroundTask(owner, loaded, 2));
			break;
		default:
			this.owner.onResult(result);
		}
	}
}
