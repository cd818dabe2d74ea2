<html>
<body>
<h3><#if notificationType == "RESOLUTION">Resolved<#else>Alert</#if>: ${checkType}</h3>
<p>${checkMessage}</p>
<table>
<tr><td>Element</td><td>${elementType} ${elementId}</td></tr>
<tr><td>First detected</td><td>${firstDetectionTimestamp}</td></tr>
<tr><td>Last status change</td><td>${lastStatusChangeTimestamp}</td></tr>
<#if notificationType == "RESOLUTION"><tr><td>Failure duration</td><td>${failureDuration}</td></tr></#if>
</table>
</body>
</html>
