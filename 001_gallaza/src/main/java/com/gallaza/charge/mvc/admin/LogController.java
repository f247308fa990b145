/*
 * Exposes payment-log queries and an order delete under the admin path. Each handler passes its
 * path variables and parameters straight to LogService and wraps what comes back: PayLog arrays or
 * a sum map with status OK, or ChargeLog entities for an order. deleteOrder reuses the same
 * listByOrder lookup, deletes each match one at a time and reports how many it removed. Requests
 * share no state beyond the injected service and logger.
 */
package com.gallaza.charge.mvc.admin;

import com.gallaza.charge.entity.ChargeLog;
import com.gallaza.charge.model.PayLog;
import com.gallaza.charge.service.LogService;
import com.gallaza.module.charge.Result;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 控制器－－支付记录管理
 */
@Controller
@RequestMapping("admin")
public class LogController {
	private Logger log = LoggerFactory.getLogger(getClass());
	@Autowired
	private LogService logService;
	
	/**
	 * Filters by time alone, with no operator or server. Spring converts the path segment to long
	 * before this runs, so a non-numeric segment never reaches the service.
	 */
	@RequestMapping(value="logs/{time}",method=RequestMethod.GET)
	public ResponseEntity<PayLog[]> list(@PathVariable long time) {
		PayLog[] logs = logService.listSuccessAfter(time);
		return new ResponseEntity<PayLog[]>(logs,HttpStatus.OK);
	}
	
	/**
	 * Has the same method name as the one-segment overload. The two are told apart by the URL
	 * template, here three segments, and this one is filtered by operator and server.
	 */
	@RequestMapping(value="logs/{operator}/{server}/{time}",method=RequestMethod.GET)
	public ResponseEntity<PayLog[]> list(@PathVariable String operator,@PathVariable String server,@PathVariable long time) {
		PayLog[] logs = logService.listAfter(operator, server, time);
		return new ResponseEntity<PayLog[]>(logs,HttpStatus.OK);
	}
	
	/**
	 * The start and end bounds are handed to the service unchanged. Whether they are inclusive is
	 * decided there.
	 */
	@RequestMapping(value="logs/{operator}/{server}/between/{start}/{end}",method=RequestMethod.GET)
	public ResponseEntity<PayLog[]> between(@PathVariable String operator,@PathVariable String server,@PathVariable long start,@PathVariable long end) {
		PayLog[] logs = logService.listBetween(operator, server, start, end);
		return new ResponseEntity<PayLog[]>(logs,HttpStatus.OK);
	}
	
	/**
	 * Returns the service's string-keyed totals for the range as a JSON object.
	 */
	@RequestMapping(value="logs/{operator}/{server}/sum/{start}/{end}",method=RequestMethod.GET)
	public ResponseEntity<Map<String, Long>> sum(@PathVariable String operator,@PathVariable String server,@PathVariable long start,@PathVariable long end) {
		Map<String, Long> sum = logService.listSumBetween(operator, server, start, end);
		return new ResponseEntity<Map<String,Long>>(sum,HttpStatus.OK);
	}
	
	/**
	 * The order id comes from a query parameter, not the path, as in logs/OP/S/orders?order=X.
	 */
	@RequestMapping(value="logs/{operator}/{server}/orders",method=RequestMethod.GET)
	public ResponseEntity<List<ChargeLog>> orders(@PathVariable String operator,@PathVariable String server,@RequestParam String order) {
		List<ChargeLog> logs = logService.listByOrder(operator, server, order);
		return new ResponseEntity<List<ChargeLog>>(logs,HttpStatus.OK);
	}
	
	/**
	 * No request method is set, so any HTTP method reaches this. The Result is written as the
	 * body, not wrapped in a ResponseEntity.
	 */
	@RequestMapping("logs/{operator}/{server}/delete/order")
	@ResponseBody
	public Result<String> deleteOrder(@PathVariable String operator,@PathVariable String server,@RequestParam String order) {
		List<ChargeLog> list = logService.listByOrder(operator, server, order);
		// An empty lookup returns "0" without deleting anything. With three matches, each is
		// logged and deleted, and "3" is returned.
		if (list.size() > 0) {
			for (ChargeLog e : list) {
				// Logged at error level so every admin deletion leaves a record of the full
				// entity.
				log.error("管理后台删除订单[{}]记录 - {}",order,e);
				logService.delete(e);
			}
			return Result.SUCCESS(String.valueOf(list.size()));
		} else {
			return Result.SUCCESS(String.valueOf(0));
		}
	}
}
