<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>charge server</title></head>
<body>
<h1>charge server</h1>
<p>default game server: <c:out value="${game_server}" /></p>
<form method="post" action="index/user">
  operator <input name="operator" value="<c:out value='${game_server.operator}' />" />
  server <input name="server" value="<c:out value='${game_server.server}' />" />
  key <input name="key" /><br />
  order <input name="order" />
  userId <input name="userId" />
  goodsId <input name="goodsId" value="8438" />
  <input type="submit" value="charge" />
</form>
</body>
</html>
