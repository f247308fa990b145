/*
 * Stores a token for a target once the request's signature is verified against the server's
 * encryption key; checks run in order server, signature, then TokenFacade.add.
 */
package com.gallaza.charge.mvc.tencent;

import com.gallaza.charge.entity.Server;
import com.gallaza.charge.facade.ServerFacade;
import com.gallaza.charge.facade.TokenFacade;
import com.gallaza.charge.util.CryptUtil;
import com.gallaza.module.charge.Result;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@RequestMapping("tencent")
@Controller
public class TokenController {
	private static final Logger logger = LoggerFactory.getLogger(TokenController.class);

	@Autowired
	private TokenFacade tokenFacade;
	@Autowired
	private ServerFacade serverFacade;

	/**
	 * No HTTP method is restricted here; a target that is not a valid long fails Spring's
	 * conversion before the body runs.
	 */
	@RequestMapping("token/{operator}/{server}/{target}")
	@ResponseBody
	public Result<String> save(@PathVariable String operator,
			@PathVariable String server, @PathVariable long target,
			@RequestParam String token, @RequestParam String sign) {
		Server serverEntity = serverFacade.getServer(operator, server);
		if (null == serverEntity) {
			return Result.ERROR(TokenCode.INVALID_SERVER, "无效的运营商或服务器标识");
		} else if (!isValidSign(serverEntity, sign, String.valueOf(target),
				token)) {
			return Result.ERROR(TokenCode.INVAILD_SIGN, "无效的请求签名");
		} else {
			// A false return from add becomes INVAILD_TOKEN; success carries the code 0 as the
			// string "0".
			boolean result = tokenFacade.add(token, serverEntity, target);
			if (result) {
				return Result.SUCCESS(String.valueOf(TokenCode.SUCCESS));
			} else {
				return Result.ERROR(TokenCode.INVAILD_TOKEN);
			}
		}
	}

	// 签名为各参数依次拼接再加服务器密钥后的MD5值
	private boolean isValidSign(Server server, String sign, String... params) {
		// Parameters are joined in call order with no separator, then the key: target 42, token
		// abc and key K give 42abcK.
		StringBuffer sb = new StringBuffer();
		for (String s : params) {
			sb.append(s);
		}
		sb.append(server.getEncryptionKey());
		try {
			String str = CryptUtil.md5(sb.toString());
			return str.equalsIgnoreCase(sign);
		} catch (Exception e) {
			logger.error("鉴别密匙是否正确出错", e);
			// Rethrown rather than returned as a Result, so save ends with an exception instead of
			// INVAILD_SIGN.
			throw new RuntimeException(e);
		}
	}
}
