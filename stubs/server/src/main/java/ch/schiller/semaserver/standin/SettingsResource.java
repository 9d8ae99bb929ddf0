// Stand-in for the remote server: general, device and user settings through the local settings service (a set
// replaces the stored one only with a newer version); the application id is the stand-in's own.
package ch.schiller.semaserver.standin;

import static ch.schiller.semaserver.standin.StandinServer.local;

import ch.schiller.persistence.spi.ISettingsService;
import ch.schiller.settings.dto.v1.SettingsDTO;
import ch.schiller.settings.model.SettingsMap;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("private/v2/settings/{app}")
@Produces(MediaType.APPLICATION_XML)
public class SettingsResource {

    @GET
    @Path("general")
    public SettingsDTO general() {
        return new SettingsDTO(local(ISettingsService.class).loadGlobalSettings().toProperties());
    }

    @PUT
    @Path("general")
    public void storeGeneral(SettingsDTO dto) {
        local(ISettingsService.class).storeGlobalSettings(map(dto));
    }

    @GET
    @Path("general/version")
    @Produces(MediaType.TEXT_PLAIN)
    public String generalVersion() {
        return String.valueOf(local(ISettingsService.class).loadGlobalSettings().getVersion());
    }

    @GET
    @Path("device/{host}")
    public SettingsDTO device(@PathParam("host") String host) {
        return new SettingsDTO(local(ISettingsService.class).loadDeviceSettings(host).toProperties());
    }

    @PUT
    @Path("device/{host}")
    public void storeDevice(@PathParam("host") String host, SettingsDTO dto) {
        local(ISettingsService.class).storeDeviceSettings(map(dto), host);
    }

    @GET
    @Path("device/{host}/version")
    @Produces(MediaType.TEXT_PLAIN)
    public String deviceVersion(@PathParam("host") String host) {
        return String.valueOf(local(ISettingsService.class).loadDeviceSettings(host).getVersion());
    }

    @GET
    @Path("user/{owner}")
    public SettingsDTO user(@PathParam("owner") String owner) {
        return new SettingsDTO(local(ISettingsService.class).loadUserSettings(owner).toProperties());
    }

    @PUT
    @Path("user/{owner}")
    public void storeUser(@PathParam("owner") String owner, SettingsDTO dto) {
        local(ISettingsService.class).storeUserSettings(map(dto), owner);
    }

    @DELETE
    @Path("user/{owner}")
    public void deleteUser(@PathParam("owner") String owner) {
        local(ISettingsService.class).deleteUserSettings(owner);
    }

    @GET
    @Path("user/{owner}/version")
    @Produces(MediaType.TEXT_PLAIN)
    public String userVersion(@PathParam("owner") String owner) {
        return String.valueOf(local(ISettingsService.class).loadUserSettings(owner).getVersion());
    }

    private static SettingsMap map(SettingsDTO dto) {
        SettingsMap map = new SettingsMap();
        map.fillFromProperties(dto.getProperties());
        return map;
    }
}
