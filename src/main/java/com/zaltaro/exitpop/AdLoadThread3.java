/*
 * Loads ad data off the main thread and, if loading fails, queues the no-ad-data toast through the
 * popup.
 */
package com.zaltaro.exitpop;

class AdLoadThread3 extends Thread
{
	final ExitHandler	handler;

	AdLoadThread3(ExitHandler handler)
	{
		this.handler = handler;
	}

	@Override
	public void run()
	{
		if(!handler.popup.loadAdData(true))
		{
			handler.popup.showMessage("没有有效广告数据");
		}
	}
}
