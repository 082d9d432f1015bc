// Stand-in for the Paraglider mod's marker of screens over which the stamina wheel is not drawn; not the real mod.
package tictim.paraglider.client.screen;

public interface DisableStaminaRender {
}
