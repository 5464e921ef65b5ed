/*
 * Declares a catalog contract for users and groups, organized by domain. It covers users, their
 * credentials and the security tokens verified against them, and groups that can be nested under
 * parent groups and can hold users. Users are addressed by a domain plus a name or identifier,
 * while groups are addressed through GroupName values. Paged listings take an offset and a maximum
 * count, and UserDataParts varargs choose which parts of each returned UserData to fill.
 */
package eu.quavaza.service.usercatalog;

import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.edu.sybeto.yadda.common.pagination.PaginationResult;
import pl.edu.sybeto.yadda.service2.user.credential.Credential;
import pl.edu.sybeto.yadda.service2.user.exception.CredentialNotFoundException;
import pl.edu.sybeto.yadda.service2.user.exception.CrossDomainOperationException;
import pl.edu.sybeto.yadda.service2.user.exception.DomainNotSpecifiedException;
import pl.edu.sybeto.yadda.service2.user.exception.DomainNotSupportedException;
import pl.edu.sybeto.yadda.service2.user.exception.GroupAssigmentException;
import pl.edu.sybeto.yadda.service2.user.exception.GroupExistsException;
import pl.edu.sybeto.yadda.service2.user.exception.GroupNotFoundException;
import pl.edu.sybeto.yadda.service2.user.exception.InvalidCredentialException;
import pl.edu.sybeto.yadda.service2.user.exception.TokenVerificationException;
import pl.edu.sybeto.yadda.service2.user.exception.UserExistsException;
import pl.edu.sybeto.yadda.service2.user.exception.UserNotFoundException;
import pl.edu.sybeto.yadda.service2.user.model.Group;
import pl.edu.sybeto.yadda.service2.user.model.GroupName;
import pl.edu.sybeto.yadda.service2.user.model.User;
import pl.edu.sybeto.yadda.service2.user.model.UserData;
import pl.edu.sybeto.yadda.service2.user.model.UserData.UserDataParts;
import pl.edu.sybeto.yadda.service2.user.token.SecurityToken;

/**
 * Every operation is abstract, so what it does depends on the implementing class; the throws
 * clauses state the failures that callers must handle.
 */
public interface QuavazaUserCatalog {
    
    public List<String> fetchDomains();

    /**
     * Returns a String for the added user and declares failures for a user that already exists or
     * an unsupported domain.
     */
    public String addUser(User user) throws UserExistsException, DomainNotSupportedException;

    public void updateUser(User user) throws UserNotFoundException;

    public void deleteUser(final String domain, final String userName) throws UserNotFoundException;

    /**
     * firstResult and maxResults page the matches into a PaginationResult, and
     * DomainNotSpecifiedException is declared for the domain argument.
     */
    public PaginationResult<UserData> searchUsers(String domain, Set<String> users, Set<String> userGroups,
            Map<String, String> searchProperties, Set<String> displayCriteria, int firstResult, int maxResults, UserDataParts... parts)
            throws DomainNotSpecifiedException;
    
    public UserData loadUser(String domain, String user, UserDataParts... parts);

    /**
     * Accepts a list of domains rather than one, and also declares DomainNotSpecifiedException.
     */
    public List<UserData> listUsers(List<String> domains, String userId, UserDataParts... parts) throws DomainNotSpecifiedException;

    /**
     * @return all users have access to selected user data.
     */
    public Set<String> fetchUserIndentifiers(String domain, String userId);

    /**
     * @return unique user identifier
     */
    public String addCredential(Credential creadential) throws InvalidCredentialException, UserNotFoundException;

    public void deleteCredential(String credentialId) throws CredentialNotFoundException;

    /**
     * @return user identifier
     */
    public String verifyToken(SecurityToken token) throws TokenVerificationException;

    /**
     * Mirrors addUser for groups, returning a String and declaring failures for a duplicate group
     * or an unsupported domain.
     */
    public String addGroup(Group group) throws GroupExistsException, DomainNotSupportedException;

    public Group loadGroup(GroupName groupName);

    public Set<Group> fetchChildGroups(GroupName groupName) throws GroupNotFoundException;

    /**
     * startHit and maxHits page the group's members in the same way that firstResult and
     * maxResults page searchUsers.
     */
    public PaginationResult<UserData> fetchGroupUsers(GroupName groupName, int startHit, int maxHits, UserDataParts... parts)
            throws GroupNotFoundException;

    public void updateGroup(Group group) throws GroupNotFoundException;

    public void deleteGroup(GroupName group, boolean recursive) throws GroupNotFoundException;

    /**
     * Each of the four assignment operations declares CrossDomainOperationException, because a
     * user, child group or parent group can belong to different domains.
     */
    public void assignUser(String userId, GroupName targetGroup) throws UserNotFoundException, GroupNotFoundException,
            CrossDomainOperationException;

    public void unassignUser(String userId, GroupName targetGroup) throws UserNotFoundException, GroupNotFoundException,
            CrossDomainOperationException;

    /**
     * Links a child group under a parent and declares GroupAssigmentException, which unassignGroup
     * does not declare.
     */
    public void assignGroup(GroupName child, GroupName parent) throws GroupNotFoundException, GroupAssigmentException,
            CrossDomainOperationException;

    public void unassignGroup(GroupName child, GroupName parent) throws GroupNotFoundException, CrossDomainOperationException;

}
