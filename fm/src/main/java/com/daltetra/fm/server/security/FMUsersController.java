/*
 * Exposes HTTP endpoints for a tenant administrator to list, create, read, save and delete users
 * of their own tenant. Each endpoint authenticates the caller, checks tenant-admin rights, picks
 * the caller's tenant service from the factory and writes a leak-free DTO as JSON. Save and delete
 * open and commit the read-write transaction themselves, because the service's update and delete
 * methods do not commit.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.model.published.FMUserDTO;
import com.daltetra.fm.model.published.FMUserNoLeakDTO;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class FMUsersController extends DIPInternalControllerBase {
	
	@Autowired
	private DatabaseAccessService dbService;
	
	@Autowired
	private FMUIAuthService uiAuthService;

	@Autowired
	private FMPermissionsService permissionsService;
	
	@Autowired
	private FMUsersServiceFactory fmUsersServiceFactory;
	
	/**
	 * The tenant always comes from the authenticated context, never from a request parameter, so
	 * an admin only sees their own tenant.
	 */
	@RequestMapping("/api/ui/users/list")
	public void listUsers(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		List<FMUserNoLeakDTO> fmUserNoLeakDTOs = fmUsersServiceFactory.get(authCtx.getTenantId()).list();
		writeJSON(resp, fmUserNoLeakDTOs);
	}
	
	@RequestMapping("/api/ui/users/create")
	public void createUser(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String user) throws Exception {
		FMUserDTO fmUserDTO = JSON.parse(user, FMUserDTO.class);
		// The email is checked before authentication, so a malformed body fails with this error
		// even for callers who are not logged in.
		if(StringUtils.isBlank(fmUserDTO.emailAddress)) {
			throw new IllegalArgumentException("Email address is required to create a new user");
		}
		
		FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		
		// The service commits creation in its own transaction, so no transaction is opened here.
		FMUserNoLeakDTO createdFMUserNoLeakDTO = fmUsersServiceFactory.get(authCtx.getTenantId()).create(fmUserDTO);
		writeJSON(resp, createdFMUserNoLeakDTO);
	}
	
	@RequestMapping("/api/ui/users/get")
	public void getUser(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String emailAddress) throws Exception {
		FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		writeJSON(resp, fmUsersServiceFactory.get(authCtx.getTenantId()).getUserNoLeakDTO(emailAddress));
	}
	
	@RequestMapping("/api/ui/users/save")
	public void saveUser(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String emailAddress, @RequestParam String user) throws Exception {
		// The emailAddress parameter is the user's current login, and the parsed body carries the
		// new values, including a possibly new email.
		if(StringUtils.isBlank(emailAddress)) {
	         throw new IllegalArgumentException("Invalid user");
		}
		
		FMUserDTO fmUserDTO = JSON.parse(user, FMUserDTO.class);
		if(StringUtils.isBlank(fmUserDTO.emailAddress)) {
			throw new IllegalArgumentException("Email address if a required user field");
		}
		
		FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		
		// The transaction must be committed before the read below, so that the response reflects
		// the saved row.
		try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			fmUsersServiceFactory.get(authCtx.getTenantId()).updateUser(emailAddress, fmUserDTO);
			rwt.commit();
		}

		// The re-read uses the new email from the body, because a rename has already been
		// committed.
		writeJSON(resp, fmUsersServiceFactory.get(authCtx.getTenantId()).getUserNoLeakDTO(fmUserDTO.emailAddress));
	}
	
	@RequestMapping("/api/ui/users/delete")
	public void deleteUser(HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String emailAddress) throws Exception {
		if(StringUtils.isBlank(emailAddress)) {
	         throw new IllegalArgumentException("Invalid user");
		}
		
		FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
		permissionsService.checkOwnTenantAdmin(authCtx);
		
		// Self-deletion is blocked by exact string equality with the caller's identifier.
		if(emailAddress.equals(authCtx.getIdentifier())) {
			throw new IllegalArgumentException("Cannot delete yourself");
		}
		
		// The service's delete only removes the entity, and this commit makes the removal
		// permanent.
		try(DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
			fmUsersServiceFactory.get(authCtx.getTenantId()).delete(emailAddress);
			rwt.commit();
		}
	}
}
