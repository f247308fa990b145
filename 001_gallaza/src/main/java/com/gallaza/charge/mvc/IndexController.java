/*
 * Serves the charge entry page and turns its form post into a signed redirect to the pay handler.
 * index shows the default operator's default server as game_server; postUser builds the pay URL
 * the browser is sent to.
 */
package com.gallaza.charge.mvc;

import com.gallaza.charge.entity.Server;
import com.gallaza.charge.facade.ServerFacade;
import com.gallaza.charge.util.CryptUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.UriUtils;

@Controller
public class IndexController {

	@Autowired
	private ServerFacade serverFacade;

	@RequestMapping(value = "index", method = RequestMethod.GET)
	public ModelAndView index() {
		Server server = serverFacade.getServer(serverFacade
				.getDefaultOperator(), serverFacade.getDefaultServer());
		ModelAndView mv = new ModelAndView("index");
		mv.addObject("game_server", server);
		return mv;
	}

	/**
	 * 进行游戏充值操作，提交到计费系统中
	 * 
	 * @param userId
	 *            用户标识
	 * @param goodsId
	 *            商品标识
	 * @param order
	 *            充值订单
	 * @return 重定向的URL
	 */
	@RequestMapping(value = "index/user", method = RequestMethod.POST)
	public String postUser(@RequestParam String operator,
			@RequestParam String server, @RequestParam String order,
			@RequestParam long userId, @RequestParam String key,
			@RequestParam int goodsId) throws Exception {

		// The sign is the MD5 of the raw order followed by the posted key, taken before any
		// encoding, so it covers the order as submitted.
		String sign = CryptUtil.md5(order + key);
		StringBuilder result = new StringBuilder();
		// Example: operator OP, server TEST, userId 42, goodsId 3 and order A1 give
		// redirect:../pay/OP/TEST/user/42?goodsId=3&order=A1&sign=md5("A1"+key). Segment encoding
		// escapes a slash, so operator or server cannot add path levels.
		result.append("redirect:../pay/").append(UriUtils.encodePathSegment(operator, "UTF-8")).append("/").append(
				UriUtils.encodePathSegment(server, "UTF-8")).append("/user/").append(userId);
		result.append("?goodsId=").append(goodsId);
		// Query-parameter encoding escapes & and =, so an order value cannot end its parameter
		// early or add another.
		result.append("&order=").append(UriUtils.encodeQueryParam(order, "UTF-8"));
		result.append("&sign=").append(sign);
		return result.toString();
	}

}
